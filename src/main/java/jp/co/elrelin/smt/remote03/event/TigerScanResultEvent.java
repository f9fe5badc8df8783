package jp.co.elrelin.smt.remote03.event;

/**
 * Event that be posted when status of scan is changed.
 *
 */
public class TigerScanResultEvent {

    private int status;

    /**
     * The status value is passed through as given; this class attaches no meaning to it.
     */
    public TigerScanResultEvent(int status) {
        this.status = status;
    }

    public TigerScanResultEvent() {

    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
