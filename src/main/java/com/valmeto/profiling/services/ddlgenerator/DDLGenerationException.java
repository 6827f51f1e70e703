package com.valmeto.profiling.services.ddlgenerator;

/**
 * Exceptions thrown by DDL Generator when attempting to generate DDL. The details of the exception can be
 * obtained from the getMessage() method.
 */
public final class DDLGenerationException extends Exception
{
    private static final long serialVersionUID = 8491706326087297190L;

    /**
     * Constructors are package-private, so only classes in this package can create this exception;
     * others only catch it.
     */
    DDLGenerationException(String msg)
    {
        super(msg);
    }

    DDLGenerationException(Throwable cause)
    {
        super(cause);
    }

    DDLGenerationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
