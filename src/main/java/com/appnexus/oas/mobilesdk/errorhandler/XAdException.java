package com.appnexus.oas.mobilesdk.errorhandler;

/**
 * Checked exception used to report ad failures, such as failed downloads.
 */
public class XAdException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Constructs a new {@code XAdException} with the current stack trace. */
    public XAdException() {
        super();
    }

    /**
     * Constructs a new {@code XAdException} with the current stack trace and
     * the specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public XAdException(String detailMessage) {
        super(detailMessage);
    }

 
    /**
     * Wraps another failure so its cause and stack trace are kept.
     */
    public XAdException(Throwable throwable) {
        super(throwable);
    }
    
    public XAdException(String detailMessage, Throwable throwable) {
        super(detailMessage,throwable);
    }

}
