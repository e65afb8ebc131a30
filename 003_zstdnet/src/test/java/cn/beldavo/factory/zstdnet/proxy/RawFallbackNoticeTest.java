/*
 * Exercises the static notice slot across two arm cycles in one test, so each step depends on what
 * the earlier calls left behind.
 */
package cn.beldavo.factory.zstdnet.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RawFallbackNoticeTest {
    @Test
    void armedNoticeIsTakenOnceAndClearEmpties() {
        RawFallbackNotice.arm("relay.example:25565", true);
        RawFallbackNotice.Notice notice = RawFallbackNotice.take();
        assertEquals("relay.example:25565", notice.address());
        assertTrue(notice.knownRelay());
        // Taking consumes the notice, so a second take right after a successful one yields null.
        assertNull(RawFallbackNotice.take());

        RawFallbackNotice.arm("other:1", false);
        // Clearing before any take discards the armed notice.
        RawFallbackNotice.clear();
        assertNull(RawFallbackNotice.take());
    }
}
