/*
 * Groovy properties, each with generated accessors, hold database connection, SQL script and
 * output settings, with defaults for extension, module, verbosity and output file.
 */
package com.drasalia.build

class DBManagerExtension {
	
    String driver
	String user
    String host
    String password
    String port
    String name 
	
	String sqlFilesPath
    boolean verbose = false
	
	String newVersion
    String filesExtension = '.ddl'
    String initializationModule = 'ddlmanager'
	
    String sqlOutputFilePath = 'sqlFile.sql'	
}
