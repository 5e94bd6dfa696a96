package kd.bos.logging;

/** Stand-in for the host's log: the calls the module makes, over java.util.logging. */
public interface Log {

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);
}
