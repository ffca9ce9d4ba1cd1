package fr.obrolor.pixelprinter;

/** sRGB to CIE L*a*b* (D65 white), the distance between two Lab colours, and channel clamping. */
final class ColorMath {
    private ColorMath() {}

    static double[] lab(int rgb) {
        double r = linear(rgb >> 16 & 255), g = linear(rgb >> 8 & 255), b = linear(rgb & 255);
        // Linear sRGB to XYZ, each divided by the D65 white point.
        double x = f((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / 0.95047);
        double y = f(0.2126729 * r + 0.7151522 * g + 0.0721750 * b);
        double z = f((0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / 1.08883);
        return new double[] {116 * y - 16, 500 * (x - y), 200 * (y - z)};
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double f(double t) { return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116; }

    static double distance(double[] a, double[] b) {
        double l = a[0] - b[0], u = a[1] - b[1], v = a[2] - b[2];
        return Math.sqrt(l * l + u * u + v * v);
    }

    /** Rounds to the nearest integer within 0..255. */
    static int clamp(double value) { return (int) Math.max(0, Math.min(255, Math.round(value))); }
}
