package app.math;

/**
 * Base of the constant holders in this package; it adds no members of its own.
 */
public class ConstantsBase {
}
