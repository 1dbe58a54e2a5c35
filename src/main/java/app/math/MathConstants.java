package app.math;

/**
 * Constants alias the JDK's own values, so results match java.lang.Math exactly.
 */
public final class MathConstants extends ConstantsBase {

    /** Pi — ratio of any circle's circumference to its diameter. (≈ 3.14159) */
    public static final double PI = Math.PI;

    /** Euler's number — base of the natural logarithm. (≈ 2.71828) */
    public static final double E = Math.E;
}
