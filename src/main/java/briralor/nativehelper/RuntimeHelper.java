/*
 * Sorts the running CPU into one of three chip labels from the family and feature bitmask that
 * AndroidCpuFeatures reports.
 */
package briralor.nativehelper;

public class RuntimeHelper {

    public enum MyChip {
        NEON("neon"),
        ARMv7("armv7a"),
        UNSUPPORTED("unsupported");

        private String name;

        private MyChip(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static MyChip check() {
        int cpu_family = AndroidCpuFeatures.getCpuFamily();
        int cpu_feature = AndroidCpuFeatures.getCpuFeatures();

        switch (cpu_family) {
            case 1: // ARM family
                // NEON is tested first, so features 5 (both bits set) yield NEON, while features 2
                // in family 1 falls through to UNSUPPORTED with no message.
                if ((cpu_feature & 4) != 0) { // NEON feature bit
                    return MyChip.NEON;
                } else if ((cpu_feature & 1) != 0) { // ARMv7 feature bit
                    return MyChip.ARMv7;
                }
                break;
            default:
                System.err.println("RuntimeHelper: Unspport this CPU!");
                break;
        }
        return MyChip.UNSUPPORTED;
    }
}
