package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in for the host platform's result-set callback: turns a query's rows into a value. */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
