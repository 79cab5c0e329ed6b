/*
 * Abstract listener whose code field and onLoading callback a download fills in.
 */
package alib;

/**
 * Told of a download's HTTP status and of each chunk received.
 */
public abstract class DataIoListener
{
    public int code;

    public abstract void onLoading(int p_iLoaded, int p_iTotal);
}
