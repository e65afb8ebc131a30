/*
 * Static one-slot handoff: arm stores an address and relay flag, replacing any unread notice. take
 * returns it once and empties the slot, so later calls get null until the next arm.
 */
package cn.beldavo.factory.zstdnet.proxy;

/**
 * 一次性交接槽：保存一条待取用的目标地址信息。
 */
public final class RawFallbackNotice {
    /**
     * volatile lets the unsynchronized clear publish null to other threads.
     */
    private static volatile Notice pending;

    private RawFallbackNotice() {}

    /** 写入待取用的信息，覆盖之前未取用的内容。 */
    public static synchronized void arm(String address, boolean knownRelay) {
        pending = new Notice(address, knownRelay);
    }

    /** 清槽。 */
    public static void clear() {
        pending = null;
    }

    /** 取用即清空（一次性）；无内容时返回 null。 */
    public static synchronized Notice take() {
        // Read and reset under the same lock as arm, so an arm racing this call is never wiped
        // unseen.
        Notice n = pending;
        if (n != null) {
            pending = null;
        }
        return n;
    }

    public static final class Notice {
        private final String address;
        private final boolean knownRelay;

        private Notice(String address, boolean knownRelay) {
            this.address = address;
            this.knownRelay = knownRelay;
        }

        public String address() {
            return address;
        }

        public boolean knownRelay() {
            return knownRelay;
        }
    }
}
