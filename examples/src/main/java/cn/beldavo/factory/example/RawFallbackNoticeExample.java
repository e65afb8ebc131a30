package cn.beldavo.factory.example;

import cn.beldavo.factory.zstdnet.proxy.RawFallbackNotice;

/** 003: arms a notice from the arguments (address, known relay), takes it twice and prints both. */
public final class RawFallbackNoticeExample {
    public static void main(String[] args) {
        RawFallbackNotice.arm(args.length > 0 ? args[0] : null, args.length > 1 && Boolean.parseBoolean(args[1]));
        for (int take = 1; take <= 2; take++) {
            RawFallbackNotice.Notice notice = RawFallbackNotice.take();
            System.out.println("take " + take + ": " + (notice == null ? "no notice left"
                    : "address=" + notice.address() + ", knownRelay=" + notice.knownRelay()));
        }
    }
}
