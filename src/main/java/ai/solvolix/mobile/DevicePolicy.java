/*
 * Checks whether a model download still fits in free storage and whether a device has enough
 * memory for a model.
 */
package ai.solvolix.mobile;

final class DevicePolicy {
    static final long RESERVE = 300L << 20;

    // Space still needed is the archive size minus what is already verified, plus a reserve.
    static boolean diskFits(long available, long archive, long verified, boolean complete) {
        // Verified bytes are clamped to the range 0 to archive.
        return complete || available >= Math.max(0, archive - Math.min(archive,
                Math.max(0, verified))) + RESERVE;
    }

    static boolean memoryFits(long total, int requiredGb) {
        // Uses decimal gigabytes, so 8 means 8,000,000,000 bytes.
        return total >= (long) requiredGb * 1_000_000_000L;
    }
}
