/*
 * Holds a port as either a single value or a start–end range; isRange records which constructor
 * built it.
 */
package kd.bos.algox.flink.enhance.krpc;

public class PortInfo {
    private final boolean isRange;
    private final int start;
    private final int end;

    public PortInfo(int start, int end) {
        // Equal start and end are accepted, giving a one-port range.
        if(end < start) {
            throw new IllegalArgumentException("port range error, end must be < start");
        }
        if(end <= 0) {
            throw new IllegalArgumentException("port range error, end port <= 0");
        }
        this.isRange = true;
        this.start = start;
        this.end = end;
    }

    /**
     * A single port is stored as both start and end and is not checked.
     */
    public PortInfo(int port) {
        this.isRange = false;
        this.start = port;
        this.end = port;
    }

    public boolean isRange() {
        return isRange;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
