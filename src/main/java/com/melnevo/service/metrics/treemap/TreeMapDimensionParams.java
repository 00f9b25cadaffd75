/*
 * JAX-RS bean that binds the width and height query parameters, each defaulting to
 * TreeMapServiceBase.DEFAULT_SIZE, and turns them into the layout rectangle.
 */
package com.melnevo.service.metrics.treemap;

import io.swagger.v3.oas.annotations.Parameter;

import java.awt.geom.Rectangle2D;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/** The size of the rectangle in which a tree map is laid out, from the query parameters. */
public class TreeMapDimensionParams {

	/** The width. */
	@QueryParam("width")
	@DefaultValue("" + TreeMapServiceBase.DEFAULT_SIZE)
	@Parameter(description = "The width for the treemap to layout.")
	public int width;

	/** The height. */
	@QueryParam("height")
	@DefaultValue("" + TreeMapServiceBase.DEFAULT_SIZE)
	@Parameter(description = "The height for the treemap to layout.")
	public int height;

	/** Returns the rectangle at the origin with the width and height. */
	public Rectangle2D getDimension() {
		// It is the same rectangle that TreeMapServiceBase.getDimension builds from these
		// parameters.
		return new Rectangle2D.Double(0, 0, width, height);
	}
}
