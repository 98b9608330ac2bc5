package mitarex.rtg;

/**
 * The status a CtreeFile call fills: the engine's error number of the last call, 0 when the call
 * succeeded, otherwise one of the E_* error codes or W_* warnings of CtreeConstant.
 */
public class CtreeStatus
{
    /**
     * Starts at 0, so a status no call has set yet reads as success.
     */
    private short error = 0;


    public CtreeStatus()
    {
    }


    public short getError()
    {
        return this.error;
    }


    /**
     * Set by the engine at each call.
     */
    void setError(short error)
    {
        this.error = error;
    }
}
