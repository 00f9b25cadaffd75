/*
 * Defines a slide that shows one stored image, chosen by id in its parameters. The slide's
 * parameters and its render data are both written to and read from JSON through their annotated
 * fields. The render data holds the title, the comments and the image's URL.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A slide that shows an image stored with the report (see ImageSlideIndex). */
public class ImageSlide extends ReportSlideBase<ImageSlide.ImageSlideParameters, ImageSlide.ImageSlideResult> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor of a slide with default settings. */
	public ImageSlide() {
		// Starts with fresh parameters: an empty title and comments, not a draft, no project path
		// and no image id; the render data stays null until it is set.
		super(new ImageSlideParameters());
	}

	/** The parameters of an image slide. */
	public static class ImageSlideParameters extends SlideParametersBase {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The id of the stored image, or null if none is chosen yet. */
		@JsonProperty("imageId")
		private String imageId;

		/** @see #imageId */
		public String getImageId() {
			return imageId;
		}
	}

	/** The data an image slide is rendered with. */
	public static class ImageSlideResult implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The title. */
		@JsonProperty("slideTitle")
		private final String slideTitle;

		/** The comments. */
		@JsonProperty("comments")
		private final String comments;

		/** The URL of the image, relative to the server's URL. */
		@JsonProperty("imageUrl")
		private final String imageUrl;

		/** Constructor. */
		@JsonCreator
		public ImageSlideResult(@JsonProperty("slideTitle") String slideTitle,
				@JsonProperty("comments") String comments, @JsonProperty("imageUrl") String imageUrl) {
			// Jackson writes the three values under their property names, because it reads the
			// annotated private fields; the JsonCreator constructor rebuilds the result from the
			// same names.
			this.slideTitle = slideTitle;
			this.comments = comments;
			this.imageUrl = imageUrl;
		}
	}
}
