/*
 * Defines a callback that receives a count of bytes to add.
 */
package cn.beldavo.factory.zstdnet.core.io;

@FunctionalInterface
public interface ByteCounter {
    void add(long bytes);
}
