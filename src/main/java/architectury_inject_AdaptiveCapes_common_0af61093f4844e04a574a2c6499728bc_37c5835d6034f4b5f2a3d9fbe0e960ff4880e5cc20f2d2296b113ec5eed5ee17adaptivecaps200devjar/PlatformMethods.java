/*
 * Reports the platform name as a fixed string: getCurrentTarget always returns "fabric".
 */
package architectury_inject_AdaptiveCapes_common_0af61093f4844e04a574a2c6499728bc_37c5835d6034f4b5f2a3d9fbe0e960ff4880e5cc20f2d2296b113ec5eed5ee17adaptivecaps200devjar;

public final class PlatformMethods {
    public static java.lang.String getCurrentTarget() {
        return "fabric";
    }
}
