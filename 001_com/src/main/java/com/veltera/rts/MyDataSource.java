package com.veltera.rts;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A source of JDBC connections supplied by the user: the class named by .jdbc.datasource must
 * implement this and have a public no-argument constructor. EsqlRuntime.connect calls it in
 * place of DriverManager with the CONNECT data source, user and password.
 */
public interface MyDataSource {
	/**
	 * dsn, user and pwd come as given; a failure is reported by throwing SQLException.
	 */
	Connection connect(String dsn, String user, String pwd) throws SQLException;
}
