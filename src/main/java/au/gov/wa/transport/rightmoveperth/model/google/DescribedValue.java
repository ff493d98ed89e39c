package au.gov.wa.transport.rightmoveperth.model.google;

/**
 * value is summed into leg totals. text is shown as-is in instructions.
 */
public final class DescribedValue {
    // Completely resolved by json parser
    String text;
    int value;
}
