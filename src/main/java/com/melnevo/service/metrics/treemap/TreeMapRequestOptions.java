package com.melnevo.service.metrics.treemap;

import io.swagger.v3.oas.annotations.Parameter;

import java.awt.Color;
import java.util.EnumSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.service.core.HttpQuery;

/**
 * Common treemap options. They are bound from query parameters or built by
 * createTreemapRequestOptions, and -1 marks an index or value as not given. The derived fields are
 * set only by postProcess.
 */
public class TreeMapRequestOptions {

    /**
     * Parameter for the index of the area metric.
     */
    public static final String AREA_METRIC_PARAMETER = "area-metric";

    /**
     * Parameter for the index of the color metric.
     */
    public static final String COLOR_METRIC_PARAMETER = "color-metric";

    /**
     * Parameter for the base color.
     */
    public static final String COLOR_PARAMETER = "color";

    /**
     * Default color (if not specified by the user).
     */
    protected static final Color DEFAULT_COLOR = Color.blue;

    /**
     * Parameter for the max value used for color mapping.
     */
    public static final String MAX_VALUE_PARAMETER = "max-value-for-color";

    /**
     * Parameter for the min value used for color mapping.
     */
    public static final String MIN_VALUE_PARAMETER = "min-value-for-color";

    /**
     * The key for parameters that lists the patterns to include.
     */
    public static final String INCLUDED_FILES_PARAMETER = "included-files-regexes";

    public static final String INCLUDED_FILES_DESCRIPTION =
            "Regular expressions the file paths have to match to be displayed.";

    /**
     * The key for parameters that lists the patterns to exclude.
     */
    public static final String EXCLUDED_FILES_PARAMETER = "excluded-files-regexes";

    public static final String EXCLUDED_FILES_DESCRIPTION =
            "Regular expressions the file paths may not match to be displayed.";

    /**
     * The default pattern matching a string by itself.
     */
    static final String DEFAULT_INCLUDE_PATTERN_STRING = ".*";

    public static final String COLOR_METRIC_DESCRIPTION =
            "The index for the metric used to determine the color of the displayed nodes.";

    public static final String COLOR_DESCRIPTION =
            "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green).";

    public static final String AREA_METRIC_DESCRIPTION =
            "The index for the metric used to determine the area of the displayed nodes.";

    /**
     * the index of the metric which is used to determine the area size for the boxes in the tree map.
     */
    @QueryParam(AREA_METRIC_PARAMETER)
    @Parameter(description = "The index for the metric used to determine the area of the displayed nodes.")
    @DefaultValue("-1")
    public int areaMetricIndex;

    /**
     * the index of the metric which is used to determine the color for the boxes in the tree map.
     */
    @QueryParam(COLOR_METRIC_PARAMETER)
    @Parameter(description = COLOR_METRIC_DESCRIPTION)
    @DefaultValue("-1")
    public int colorMetricIndex;

    /**
     * the min value that is used to determine the color for the boxes in the tree map.
     */
    @QueryParam(MIN_VALUE_PARAMETER)
    @DefaultValue("-1")
    public double specifiedMinValue;

    /**
     * the max value that is used to determine the color for the boxes in the tree map.
     */
    @QueryParam(MAX_VALUE_PARAMETER)
    @DefaultValue("-1")
    public double specifiedMaxValue;

    /**
     * The base color used for numeric metrics.
     */
    @QueryParam(COLOR_PARAMETER)
    @DefaultValue("-1")
    private int baseColorValue;

    /**
     * The patterns to include in the tree map by its uniform path. The default is an array containing just ".*".
     */
    @QueryParam(INCLUDED_FILES_PARAMETER)
    @Parameter(description = INCLUDED_FILES_DESCRIPTION)
    @DefaultValue(DEFAULT_INCLUDE_PATTERN_STRING)
    private String[] includePatternStrings;

    /**
     * The patterns to exclude in the tree map by its uniform path.
     */
    @QueryParam(EXCLUDED_FILES_PARAMETER)
    @Parameter(description = EXCLUDED_FILES_DESCRIPTION)
    private String[] excludePatternStrings;

    /**
     * The default value of the color metric's value type, or null if no color metric is given.
     */
    public Object colorMetricDefaultValue;

    /**
     * The base color used for numeric metrics.
     */
    public Color baseColor;

    /**
     * The instance of the pattern matching the included files
     */
    public Pattern includePattern;

    /**
     * The instance of the pattern matching the excluded files.
     */
    public Pattern excludePattern;

    /**
     * Post process query after values are initialized
     */
    public void postProcess(MetricDirectorySchema schema, boolean isColorMetricRequired) throws InternalServerErrorException {
        // The area metric is validated before colors and patterns are derived. postProcess must
        // run before baseColor, colorMetricDefaultValue, includePattern or excludePattern are
        // read.
        validate(schema);
        initColors(schema, isColorMetricRequired);
        compilePatterns();
    }

    private void initColors(MetricDirectorySchema schema, boolean isColorMetricRequired) {
        colorMetricDefaultValue = initColorDefault(schema, colorMetricIndex, isColorMetricRequired);
        baseColor = initBaseColor(schema, colorMetricIndex);
    }

    private void compilePatterns() throws InternalServerErrorException {
        includePattern = compileFilePattern(includePatternStrings);
        excludePattern = compileFilePattern(excludePatternStrings);
    }

    private void validate(MetricDirectorySchema schema) {
        // A non-numeric area metric is rejected with 400 Bad Request.
        if (schema.getEntry(areaMetricIndex).getValueType() != EMetricValueType.NUMERIC) {
            throw new BadRequestException("Area metric is not numeric");
        }
    }

    /**
     * Convenience method for fetching the common treemap request options
     */
    public static TreeMapRequestOptions createTreemapRequestOptions(HttpQuery query, MetricDirectorySchema schema,
                                                                    boolean isColorMetricRequired) {
        TreeMapRequestOptions treeMapParams = new TreeMapRequestOptions();
        // The same -1 defaults as the annotated fields are used, so initBaseColor and
        // initColorDefault treat both paths alike.
        treeMapParams.areaMetricIndex = query.getIntParameter(AREA_METRIC_PARAMETER, -1);
        treeMapParams.colorMetricIndex = query.getIntParameter(COLOR_METRIC_PARAMETER, -1);
        treeMapParams.baseColorValue = query.getIntParameter(COLOR_PARAMETER, -1);

        treeMapParams.specifiedMinValue = query.getDoubleParameter(MIN_VALUE_PARAMETER, -1.0);
        treeMapParams.specifiedMaxValue = query.getDoubleParameter(MAX_VALUE_PARAMETER, -1.0);
        // The raw parameter values are cast to String[]. A missing include list falls back to ".*"
        // below, while a missing exclude list stays null and yields a null excludePattern.
        treeMapParams.includePatternStrings = query.getParameters().get(INCLUDED_FILES_PARAMETER);
        treeMapParams.excludePatternStrings = query.getParameters().get(EXCLUDED_FILES_PARAMETER);

        if (treeMapParams.includePatternStrings == null) {
            treeMapParams.includePatternStrings = new String[]{DEFAULT_INCLUDE_PATTERN_STRING};
        }

        treeMapParams.postProcess(schema, isColorMetricRequired);
        return treeMapParams;
    }

    /**
     * initializes the base color
     */
    private Color initBaseColor(MetricDirectorySchema schema, int colorMetricIndex) {
        // new Color(int) reads the low 24 bits as RGB, for example 0x00ff00 as full green. When no
        // color is given, -1 falls back to the color metric's default color, or blue when there is
        // no color metric either.
        Color baseColor = new Color(baseColorValue);
        if (baseColorValue == -1) {
            if (colorMetricIndex != -1) {
                baseColor = MetricNames.getDefaultColor(schema.getEntry(colorMetricIndex).getName());
            } else {
                baseColor = DEFAULT_COLOR;
            }
        }
        return baseColor;
    }

    /**
     * Determines the default for a color metric from the selected color metric.
     */
    private static Object initColorDefault(MetricDirectorySchema schema, int colorMetricIndex, boolean isColorMetricRequired) {
        Object colorMetricDefaultValue = null;
        // The default value comes from the color metric's value type. Without a color metric it
        // stays null, unless a color metric is required, which gives 400 Bad Request.
        if (colorMetricIndex != -1) {
            assertColorMetricTypeSupported(schema, colorMetricIndex);
            colorMetricDefaultValue = schema.getEntry(colorMetricIndex).getValueType().getDefaultValue();
        } else if(isColorMetricRequired){
            throw new BadRequestException("Color metric required but not specified");
        }
        return colorMetricDefaultValue;
    }

    /**
     * Compiles an array of strings to a pattern that matches any of the patterns separated by an or. add encapsulating brackets for each component of the pattern to ensure that concatenation works as planed.
     */
    private static Pattern compileFilePattern(String[] fileRegexes) throws InternalServerErrorException {
        // A null array gives a null pattern rather than a compiled one.
        if (fileRegexes == null) {
            return null;
        }
        try {
            return Pattern.compile(concatRegexesWithOr(fileRegexes));
        } catch (PatternSyntaxException e) {
            // A malformed regex is reported as 500 Internal Server Error, not as a bad request.
            throw new InternalServerErrorException("Invalid regular expression used in parameters.", e);
        }
    }

    /**
     * Concatenates an array of strings with regex to a pattern that matches any of the patterns separated by an or. add encapsulating brackets for each component of the pattern to ensure that concatenation works as planed.
     */
    private static String concatRegexesWithOr(String[] fileRegexes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fileRegexes.length; i++) {
            if (i > 0) {
                builder.append("|");
            }
            // Example: ["a.*", "b|c"] becomes "(a.*)|(b|c)". The parentheses keep each
            // expression's own alternation from merging with its neighbours.
            builder.append("(").append(fileRegexes[i]).append(")");
        }
        return builder.toString();
    }

    /**
     * Asserts that the given metric is a numeric, assessment or timestamp metric.
     *
     * @param metricIndex The metricIndex.
     */
    private static void assertColorMetricTypeSupported(MetricDirectorySchema schema, int metricIndex) {
        EMetricValueType valueType = schema.getEntry(metricIndex).getValueType();
        // Only assessment, numeric and timestamp metrics can drive the color. Any other type gives
        // 400 Bad Request.
        if (!(EnumSet.of(EMetricValueType.ASSESSMENT, EMetricValueType.NUMERIC, EMetricValueType.TIMESTAMP).contains(valueType))) {
            throw new BadRequestException("Unsupported metric type for color metric: " + valueType);
        }
    }
}
