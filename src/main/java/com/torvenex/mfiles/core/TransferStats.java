/*
 * Tracks one transfer's size, bytes done, average speed and seconds left, with every access
 * guarded by the instance lock. startTransfer begins a transfer, setTotalSize sets the size and
 * restarts the clock, and updateTransferred feeds in byte counts from which speed and eta are
 * derived.
 */
package com.torvenex.mfiles.core;

public final class TransferStats {
    public boolean active;
    private long totalSize;
    private long transferred;
    private long lastTime;
    private long speed;
    private long eta;
    public String status;
    public long objectCount;
    public int state;

    /**
     * Rounds down to a whole percent before dividing: 250 of 1000 bytes gives 25, then 0.25.
     * Capped near 0.999, so a finished transfer still reads below 1; a zero or negative size gives
     * 0.
     */
    public synchronized double getProgress() {
        if (this.totalSize > 0) {
            double progress = (double) (this.transferred * 100 / this.totalSize) / 100.0;
            if (progress >= 0.999f) {
                progress = 0.999f;
            }

            return progress;
        } else {
            return 0.0D;
        }
    }

    public synchronized void updateTransferred(long bytes) {
        if (this.transferred != bytes) {
            long now = System.currentTimeMillis();
            long elapsed = Math.abs(this.lastTime - now);
            if (elapsed > 0 && bytes > 0) {
                // Average speed since setTotalSize or startTransfer set lastTime: 5,000,000 bytes
                // after 2,000 ms gives 2,500,000 bytes/s, and with a total of 10,000,000 the eta
                // is 2 s.
                this.speed = bytes * 1000 / elapsed;
                if (this.speed > 0) {
                    this.eta = (this.totalSize - bytes) / this.speed;
                }
                this.active = false;
            }
            this.transferred = bytes;
        }
    }

    public synchronized long getEta() {
        return this.eta;
    }

    public synchronized long getSpeed() {
        return this.speed;
    }

    public synchronized long getTotalSize() {
        return this.totalSize;
    }

    public synchronized long getTransferred() {
        return this.transferred;
    }

    public synchronized boolean isActive() {
        // True once a size is set or after startTransfer, until reset.
        return this.totalSize > 0 || this.active;
    }

    public synchronized void reset() {
        this.lastTime = 0;
        this.status = "";
        this.objectCount = 0;
        this.totalSize = 0;
        this.transferred = 0;
        this.speed = 0;
        this.eta = 0;
        this.active = false;
    }

    public synchronized void setTotalSize(long size) {
        this.totalSize = size;
        this.lastTime = System.currentTimeMillis();
        this.transferred = 0;
        this.active = false;
    }

    public synchronized void startTransfer(long objectCount) {
        this.lastTime = System.currentTimeMillis();
        this.status = "";
        this.objectCount = objectCount;
        this.totalSize = 0;
        this.transferred = 0;
        this.speed = 0;
        this.eta = 0;
        this.active = true;
    }
}
