/*
 * Parses DDL files under a directory into per-module entries, compares them with rows of the
 * co_ddlmanager table, and applies the missing ones by executing them on MySQL and/or appending
 * them to DEV and PROD script files. processAllModules drives the forward run: prepare the script
 * files, parse the tree, connect to or create the database, read the recorded entries, apply the
 * initialization module, mark earlier RECENT rows COMMITTED, then apply the other modules. Each
 * applied entry is recorded as RECENT, and rollbackRecentModules runs those rows' rollback
 * statements and deletes them. The connection, script files and appliedEntries counter are shared
 * fields that these entry points set before the helpers use them.
 */
package com.drasalia.build

import groovy.sql.Sql
import java.nio.file.Path
import java.nio.file.Paths
import java.sql.Driver
import org.apache.commons.io.FileUtils

/**
 * Utility class designed to apply the database changes present in the supplied directory to the target database.
 *
 * This class reads all files in the supplied directory and sub-directories for tags corresponding to Data Description
 * Language entries and stores this entries in a database table. After the tags are stored the tool reads the table in
 * the target database and applies the entries that have not been processed.
 */
class DDLManager{

    /**
     * DOTALL lazy match, so the captured group is the text between a "{" and the next "}", even
     * across lines.
     */
    final String STORE_PROC_PATTERN = "(?s)\\{(.*?)\\}"
    final String defaultSqlPath = "database/mysql/modules"
    /**
     * Rows inserted during a run get RECENT. commitPreviousDDLExecution turns all earlier RECENT
     * rows into COMMITTED before the non-initialization modules are applied, so RECENT ends up
     * meaning "written by the latest run". Those rows are what rollbackRecentModules reads.
     */
    final String STATUS_RECENT = "RECENT"
    final String STATUS_COMMITTED = "COMMITTED"
    final String SUFFIX_ROLLBACK = "ROLLBACK"
    final String ENVIRONMENT_DEV = "DEV"
    final String ENVIRONMENT_PROD = "PROD"
    final String ENVIRONMENT_BOTH = "BOTH"
    /**
     * The initialization module's entry with this id is applied on every run without being
     * recorded. processInitializationModule skips it.
     */
    final String INITIALIZATION_ENTRY_ID = "1"

    /**
     * Reset at the start of processAllModules and rollbackRecentModules. It is incremented by
     * applyEntry for each recorded entry and by removeDDLRecord only when queries are executed,
     * and it is used for the closing summaries.
     */
    def appliedEntries = 0

    /**
     * Set by processAllModules, validate, version and rollbackRecentModules, which close it at
     * their end. The helpers that execute SQL use it without a null check, so they depend on one
     * of those entry points having connected first.
     */
    Sql sql
    String jdbcDriver
    String dbHost
    String dbName
    String dbUser
    String dbPassword
    String dbPort
    String sqlFilesPath
    boolean verbose = false
    String newVersion = "1"
    String filesExtension = ".ddl"
    String initializationModule = "000_createDB"
    String sqlOutputFilePath
    /**
     * Neither flag is read from the settings and both start true. generateFile also changes how
     * ModuleEntry parses procedures and PROD-only entries.
     */
    boolean executeQuery = true
    boolean generateFile = true
    /**
     * Assigned only by processAllModules or rollbackRecentModules, with different names for each.
     * storeEntry writes to whichever pair was set last.
     */
    File devSqlFile
    File prodSqlFile

    /**
     * Class constructor. Maps the settings properly.
     *
     * @param settings Map with the initialization properties
     */
    DDLManager(def settings){
      this.jdbcDriver = settings.driver
      this.dbHost = settings.host
      this.dbName = settings.name
      this.dbUser = settings.user
      this.dbPassword = settings.password
      this.dbPort = settings.port
      // Elvis fallbacks replace both a missing value and an empty string with the default.
      this.sqlFilesPath = settings.sqlFilesPath ?: defaultSqlPath
      this.verbose = settings.verbose
      this.newVersion = settings.newVersion
      this.filesExtension = settings.filesExtension ?: this.filesExtension
      this.initializationModule = settings.initializationModule ?: this.initializationModule
      this.sqlOutputFilePath = settings.sqlOutputFilePath ?: this.sqlOutputFilePath
    }

    /**
     * Connects to the database to the supplied database name.
     *
     * @param databaseName The database name, if null or empty no database is used
     * @return The Sql connection to the database
     */
    Sql connectToDB(String databaseName) throws Exception{
        // With an empty databaseName the URL ends in "/", which gives a server-level connection;
        // createDB relies on this to issue CREATE DATABASE.
        def dbUrl = "jdbc:mysql://${this.dbHost}:${dbPort}/${databaseName}"
        // The driver is loaded through the plugin's own class loader and asked directly, since
        // DriverManager hides drivers that the caller's (groovy.sql.Sql's) class loader can't see.
        // A forward block may hold several statements run by one call, and the table lookups pass
        // a null catalog that must mean the current database.
        Driver driver = Class.forName(this.jdbcDriver, true, DDLManager.classLoader).newInstance()
        Properties properties = [user: this.dbUser, password: this.dbPassword, allowMultiQueries: 'true', nullDatabaseMeansCurrent: 'true'] as Properties
        return new Sql(driver.connect(dbUrl, properties))
    }


    /**
     * Checks the existence of the DB by connecting to it.
     *
     * @param databaseName the database name to check existence
     * @return The Sql connection if the database exists. Null, otherwise
     */
    Sql databaseExists(String databaseName){
        // Any exception from connecting ends here and yields null, not only an unknown database; a
        // wrong password or an unreachable host is reported the same way.
        try {
            return connectToDB(databaseName)
        }catch(Exception e){
            printf("\nDatabase %s does not exist.", databaseName)
        }
        return null
    }


    /**
     * A block written as -{{ ... -} reaches the parser starting with "{" and is treated as a
     * stored procedure.
     */
    private boolean isStoreProcedure(String content) {
        return content.startsWith("{")
    }
	
	
	/**
     * Processes the initialization module o schema.
     *
     * @param initModule the module used to initialize the schema
     * @param appliedDDLs the list of applied DDLs
     */
    def processInitializationModule(Module initModule, List<ModuleEntry> appliedDDLs) throws Exception {
      // Entries are visited in file order because Module keeps them in a LinkedHashMap. Entry "1"
      // is excluded here because processAllModules applies it separately without recording it.
      initModule.entries.each{entryId, moduleEntry ->
          if ((!INITIALIZATION_ENTRY_ID.equals(entryId)) && (!isEntryApplied(initModule.moduleName, entryId, appliedDDLs))) {
              applyEntry(moduleEntry)
          }
      }
    }
	
	/**
     * Row class. Holds a group of related DDL statements within -{ -}.
     *
     * Related statements could be Alter Table statements or the creation of store procedures.
     * Entry id or record id: This Id should be unique for the module and is followed by a colon.
     * Example: <pre>
     * Entry Block:
     * -{
     *     entryId:
     *     This is where I define my sqls
     * -}
     * </pre>
     */
    class ModuleEntry{
        /**
         * Taken from the text before the first colon of the block, and used with moduleName as the
         * key that decides whether the entry was already applied.
         */
        String entryId
        String moduleName
        /**
         * Environment the entry is written for: DEV, PROD or BOTH (default).
         * It is given between colons after the entry id, e.g.
         * -{
         *   entryId:PROD:
         *   ddl statements
         *   ::
         *   rollback statements
         * -}
         */
        String environmentType = ENVIRONMENT_BOTH

        /**
         * For entries parsed from a file this holds at most one string: the whole forward block,
         * executed by a single sql.execute call. For entries loaded from co_ddlmanager it holds
         * the stored text split on ";".
         */
        List<String> ddlStatements = new ArrayList()

        /**
         * Holds the rollback sql statements associated with the current entry.
         */
        List<String> rollbackDdlStatements = new ArrayList()

        /**
         * Creates an empty entry, filled in later from the co_ddlmanager records.
         */
        ModuleEntry(){
        }

        /**
         * Class constructor which parses the supplied content in a ModuleEntry object.
         *
         * Entries content might have the delimiter :: separating both lists of statements.
         * @code{
         *     ddlStatement1;
         *     ddlStatement2;
         *     ...
         *     }
         * or
         * @code{
         *    ddlStatement1;
         *    ddlStatement2;
         *    ...
         *    ::
         *    rollback_ddlStatemnt1;
         *    rollback_ddlStatemnt2;
         *    ...
         *    }
         * Stored procedures must be processed properly.
         *
         * @param content The content matched for an Entry.
         */
        ModuleEntry(String content){
            String[] regularSqls = null
            String[] rollbackSqls = null

            // The lazy match cannot cross a newline, so it takes the first line that holds a
            // colon. For example, "\n  12:PROD:\n..." gives "12", and "{proc1:" gives "proc1".
            entryId = content.find(".*?\\:").replace(":", "").trim().replace("{", "")
	     
	     // The optional environment type is written between colons after the entry id
	     environmentType = content.find("\\:.*\\:")
	     // Any match that names neither PROD nor DEV, or no match at all, falls back to BOTH.
	     if(environmentType == null || (!environmentType.contains(ENVIRONMENT_PROD) && !environmentType.contains(ENVIRONMENT_DEV)) ){
	     	environmentType = ENVIRONMENT_BOTH
	     } else {
		     environmentType = content.find("\\:.*\\:").replace(":", "").trim()
	      }
	     
	     def processingProcedure = false
            if(isStoreProcedure(content)) { // define DELIMITER to execute the creation of the procedure
                // This drops every "{" in the block, not only the leading flag.
                content = content.replace("{", "") //get rid of the StoreProcedure's flag '{'
                processingProcedure = true
                if(verbose) {
                    println "Processing a Stored Procedure..."
                }
            }

            //index skips the entry_id
            def index = content.indexOf(':') + 1
		    // For DEV or PROD, the cut point becomes the length of the match from the start of the
		    // block to the first "PROD:" or "DEV:". For "\n12:PROD:\nCREATE ..." the match is
		    // "\n12:PROD:", so the body starts at index 9.
		    if( !environmentType.isEmpty() && !environmentType.equals(ENVIRONMENT_BOTH)){
		    	// skip the environment type as well
		    	index = content.find("(?s).*?"+environmentType+":").length()
		    }
            // Splitting on ";::" first consumes the semicolon that ends the last forward
            // statement. Without it the plain "::" split is used. "a;b;::c;" becomes ["a;b",
            // "c;"]. Text after a second separator is ignored.
            def arrContent = content.substring(index).split(";::")
            if (arrContent.length <= 1) {
                arrContent = content.substring(index).split("::")
            }
            def regularContent = arrContent[0]
            def rollbackContent =  null
            if (arrContent.length > 1) {
                rollbackContent = arrContent[1]
            }

            // The DELIMITER wrapper makes the procedure body usable in the generated scripts; it
            // is added whenever generateFile is on, and applyEntry strips it before executing.
            if (processingProcedure && generateFile) {
                regularContent = "DELIMITER //\n"+regularContent+"\n//\nDELIMITER ;"
            }
            regularSqls = [regularContent]
            if (rollbackContent != null) {
                // Rollback text is split into separate statements, unlike the forward block, which
                // stays whole.
                rollbackSqls = rollbackContent.split(";")
            }
            for(String sql : regularSqls){
            	if(!sql.trim().isEmpty()) {
            		// When generateFile is off, PROD-only blocks yield no statements. applyEntry
            		// still records such an entry, so it counts as applied.
            		if(generateFile || !environmentType.equals(ENVIRONMENT_PROD)){
            			this.ddlStatements.add(sql.trim().replace(";:", ""))
            		}
            	}
            }
            if(rollbackSqls != null){
	            for(String rbSql : rollbackSqls){
	            	if(!rbSql.trim().isEmpty()){
	            		if(generateFile || !environmentType.equals(ENVIRONMENT_PROD)){
	            			// String.replace is literal here, so only the exact text ";$" is
	            			// removed; the split has already removed the semicolons.
	            			this.rollbackDdlStatements.add(rbSql.trim().replace(';$', ""))
	            		}
	            	}
	            }
        	}
        }
        String toString(){
              def sb = new StringBuilder()
              sb.append("id:${this.entryId}\n")
              sb.append("sqls:\n")
              this.ddlStatements.each({ddls->
                  sb.append("${ddls}\n")
              })
              sb.append("rollback:\n")
              // Prints an empty rollback section when the entry has no rollback statements.
              if (rollbackDdlStatements) {
                  this.rollbackDdlStatements.each({ddls ->
                      sb.append("${ddls}\n")
                  })
              }
              return sb.toString()
        }
    }

/**
 * Holds the entries for the given module_name. Class to represent a module and hold the Entries.
 *
 */
    class Module{
    String moduleName
    // Linked Hash map should preservere the order
    Map<String, ModuleEntry> entries = new LinkedHashMap<String, ModuleEntry>()

        Module(String name){
            this.moduleName = name
        }

        String toString(){
            String sb = ""
            sb += "\nModule:${this.moduleName}\nEntries:\n"
            // A one-parameter closure over a Map receives Map.Entry objects, so each line is
            // printed as "id=" followed by the ModuleEntry text.
            entries.each({entry -> sb += entry.toString()})
            return sb
        }
    }

	/**
     * Gets the name of the sql script file per Database
     * @param stPath full path of the sql file 
     * @param databaseName the database name
     * @return string with the whole file name
     */
  
    String getFileName(String stPath,String databaseName){
        // For example, "out" and "shop" give "out/shop.sql" on a system that uses "/" as the
        // separator.
        return stPath + File.separator + databaseName + ".sql"
    }

	
	/**
     * Creates database.
     *
     * @param dbName the name of the database to create.
     * @return the Sql connection for the created database.
     */
   
    Sql createDB(String dbName){
        // The same connection is switched to the new database with setCatalog, so later statements
        // through this Sql run inside it.
        Sql sql = connectToDB("")
        sql.execute("create database if not exists " + dbName)
        sql.connection.setCatalog(dbName)
        printf("\nDatabase %s created!", dbName)
        return sql
    }

   
    /**
     * Writes the entry to the specified permissible files per Environment.
     * @param entry the content of the Entry to store in the database script
     * @param environmentType DEV, PROD or BOTH. BOTH writes the entry to the DEV and the PROD file.
     */
    
    def storeEntry(String entry,String environmentType){
	    		// BOTH appends to both files. Any other value, null included, writes nothing. Each
	    		// call opens the file, appends and closes it.
	    		if(ENVIRONMENT_PROD.equals(environmentType)|| ENVIRONMENT_BOTH.equals(environmentType)){
	    			prodSqlFile.withWriterAppend("UTF-8") {writer ->
			        writer.write(entry)
			    }
	    		}
	    		
	    		if(ENVIRONMENT_DEV.equals(environmentType)|| ENVIRONMENT_BOTH.equals(environmentType)){
		    		devSqlFile.withWriterAppend("UTF-8") {writer ->
				        writer.write(entry)
				    }
	    		}
	}

    
    /**
     * Applies the supplied module entry to the database.
     * @param moduleEntry the entry to apply
     * @param ignoreUpdate when true the entry is not recorded in co_ddlmanager
     */
    def applyEntry(ModuleEntry moduleEntry, boolean ignoreUpdate = false){
        // Statements run before the record is written, so a failing statement throws before
        // updateDDLTable. The entry then stays unrecorded and is tried again on the next run.
        moduleEntry.ddlStatements.each{ ddl ->
            if (executeQuery) {
                printf("\nApplying DDL entryId:%s for module %s:\n%s", moduleEntry.entryId, moduleEntry.moduleName, verbose?moduleEntry.ddlStatements.toString() : '')
              	sql.execute(ddl.replace("DELIMITER //\n", "").replace("\n//\nDELIMITER ;", ""))
            }
            if (generateFile) {
                // Adds a trailing semicolon when missing: "create table t(x int)" is written as
                // "create table t(x int);" followed by a newline.
                storeEntry((ddl.endsWith(';') ? ddl : ddl +';') + "\n", moduleEntry.environmentType)
            }
        }
        // With ignoreUpdate set, the entry is neither recorded nor counted and the method returns
        // null. Otherwise it returns the counter value from before the increment.
        if (!ignoreUpdate) {
            updateDDLTable(moduleEntry)
            return appliedEntries++
        }
    }

   
    /**
     * Records the applied entry in the co_ddlmanager table and/or the output files.
     *
     * @param moduleEntry The entry to update
     */
     
    def updateDDLTable(ModuleEntry moduleEntry)throws Exception {
        String updateSql = "insert into co_ddlmanager (module, entryId, ddl, notes, author, creationdate, version, rollbackddl, status) values (?,?,?,?,?,?,?,?,?)"
        // Escapes single quotes as \' and then collapses \\' back to \', so "it's" and an already
        // escaped "it\'s" both end up as "it\'s". That text feeds the quoted values of the script
        // line; the bound insert takes the statements as they are.
        String ddls = moduleEntry.ddlStatements.join(";").replace("'", "\\\'").replace("\\\\\'", "\\\'")
        String rollbackDdls = moduleEntry.rollbackDdlStatements.join(";").replace("'", "\\\'").replace("\\\\\'", "\\\'")
        if (executeQuery) {
            sql.executeUpdate(updateSql, [moduleEntry.moduleName, moduleEntry.entryId, moduleEntry.ddlStatements.join(";"), "", "system", new Date(), newVersion, moduleEntry.rollbackDdlStatements.join(";"), STATUS_RECENT])
        }

        if (generateFile) {
            // Each "?" becomes '%s', turning the insert into a literal statement for the script.
            // The date is written in java.sql.Timestamp form, whereas the executed insert binds a
            // Date.
            storeEntry(String.format(updateSql.replaceAll("\\?","\'%s\'"), moduleEntry.moduleName, moduleEntry.entryId, ddls, "", "system", new Date().toTimestamp(), newVersion,
                     rollbackDdls, STATUS_RECENT) +";\n\n", moduleEntry.environmentType)
        }
    }

 /**
     * Fetches the applied DDLs from the database.
     * @return Map with the executed DDL records associated to each entry.
     */
    Map<String, List<ModuleEntry>> fetchAppliedDDLs() throws Exception {
       // Only moduleName, entryId and ddlStatements are filled in; the environment type keeps its
       // BOTH default.
       Map<String, List<ModuleEntry>> result = new LinkedHashMap()
       // Without a connection, as in a run that only generates files for a database that does not
       // exist, the map stays empty, so every entry counts as pending.
       if (sql) {
           // The metadata lookup lets a database without co_ddlmanager yield an empty map instead
           // of failing on the select.
           def co_ddlmanager_table = sql.getConnection().getMetaData().getTables(null, null, "co_ddlmanager", null)
           if(co_ddlmanager_table.next()) {
               // Rows of every status count as applied, COMMITTED and RECENT alike.
               sql.eachRow("select * from co_ddlmanager order by module,entryId"){row ->
                   List<ModuleEntry> entries = result.get(row.module)
                   if (entries == null) {
                       entries = new ArrayList()
                   }
                   ModuleEntry entry = new ModuleEntry()
                   entry.moduleName = row.module
                   entry.entryId = row.entryId
                   entry.ddlStatements = row.ddl.split(";")
                   entries.add(entry)
                   result.put(row.module, entries)
               }
           }
       }
        return result
    }

    /**
     * Checks if an entry is applied
     * @param moduleName Name of the module which entry belong to
     * @param entryId Id of the entry
     * @param appliedDDLs List of the applied DDLs
     * @return True if the entry is applied. False otherwise
     */
    boolean isEntryApplied(String moduleName, String entryId,  List<ModuleEntry> appliedDDLs){
        // Only module name and entry id are compared, never the SQL text, so editing the
        // statements of an already applied entry does not run them again.
        return appliedDDLs.any{ moduleEntry -> moduleEntry.moduleName == moduleName && moduleEntry.entryId == entryId }
    }

    /**
     * Processes a single DDL file and returns a new Module with the processed entries. Processed files are
     * identified by the configured files extension
     *
     * @param moduleName Module name
     * @param fileContent Contents of the file
     *
     * @return Module with the processed entries
     */
    Module processDDLFile(String moduleName, String fileContent) throws IOException{
        def module = new Module(moduleName)
        // DOTALL lazy match between "-{" and "-}": a block may span lines and ends at the first
        // "-}". Text outside blocks is ignored.
        def PATTERN = "(?s)\\-\\{(.*?)\\-\\}"
        def ddlMatcher = fileContent =~ PATTERN
        ddlMatcher.each {
            processModuleEntry(module, it[1])
        }
        return module
    }

    /**
     * The block content after "-{" is parsed, tagged with the module's name and stored under its
     * entry id.
     */
    def processModuleEntry(Module module, String content){
        ModuleEntry moduleEntry = new ModuleEntry(content)
        if (moduleEntry != null) {
            moduleEntry.moduleName = module.moduleName
            module.entries.put(moduleEntry.entryId, moduleEntry)
        }
    }

    Map<String, Module> processDirectory(String directoryPath){
        Map<String, Module> modules = new LinkedHashMap()
        File dir = new File(directoryPath)
        // Sort folders/file alphabetically to preserver order of  execution
        File[] sortedFiles = dir.listFiles().sort { it.getName() }


        sortedFiles.each { File file ->
            if (verbose) {
                printf("Reading file/directory entry:%s...\n", file.getName())
            }

            if (file.isDirectory()) {
                // A module from a subdirectory with the same name as an earlier one replaces it in
                // the map.
                modules.putAll(processDirectory(file.absolutePath))
            }else {
                // endsWith, so a copy such as "x.ddl.bak" is not read.
                if (file.getName().endsWith(filesExtension)) {
                    // Name of modules will match the files.
                    String moduleName = file.getName().split("\\.")[0]
                    modules.put(moduleName, processDDLFile(moduleName, FileUtils.readFileToString(file)))
                }
            }
        }
        return modules
    }
	
	/**
     * Extracts the procedure as a valid string to execute if applies.
     * @param content entry content
     * @return store Procedure sql.
     */
    private String extractStoreProcedureSQL(String content) {
        String result = null
        // Each match overwrites result, so the last brace pair wins. The result is null when the
        // content has no braces.
        def hasStoreProcMatcher = content =~ STORE_PROC_PATTERN
        hasStoreProcMatcher.each {
            result = it[1].trim()
        }
        return result
    }
	
	/**
     * Recreates the given output file, or creates its parent directories when the file does not exist.
     */
    
    def createSqlFile(def fileHandler){
        // An existing file is emptied by deleting and recreating it. Groovy asserts are always
        // active, so a failed delete or create throws. A missing file only gets its parent
        // directories and is created on first append.
        if (fileHandler.exists()) {
            assert fileHandler.delete()
            assert fileHandler.createNewFile()
        }else {
            if (fileHandler.getParentFile()) {
                fileHandler.getParentFile().mkdirs()
            }
        }
    }
	
	/**
     * Processes all the modules in the sql files.
     */
    
    def processAllModules()throws Exception{
        if (generateFile) {
            // For example, output path "out", database "shop" and version "3" give
            // out/shop_3_DEV.sql and out/shop_3_PROD.sql.
            Path p = Paths.get(getFileName(this.sqlOutputFilePath, this.dbName))

            String devSqlFilePath = p.getParent().toAbsolutePath().toString() + File.separator + p.getFileName().toString().replaceAll('\\.sql', '') + "_"+this.newVersion+"_"+ENVIRONMENT_DEV+".sql"
            String prodSqlFilePath = p.getParent().toAbsolutePath().toString() + File.separator + p.getFileName().toString().replaceAll('\\.sql', '') + "_"+this.newVersion+"_"+ENVIRONMENT_PROD+".sql"
            this.devSqlFile = new File(devSqlFilePath)
            this.prodSqlFile = new File(prodSqlFilePath)

            createSqlFile(devSqlFile)
            createSqlFile(prodSqlFile)
        }

        this.appliedEntries = 0
        // Files are parsed before any connection is made, so a malformed tree fails before the
        // database is touched.
        Map modules = processDirectory(sqlFilesPath)
        this.sql = databaseExists(dbName)
        // Create DB
        if (!sql) {
            // When executeQuery is off and the database is missing, sql stays null. Entries are
            // then only written to the files, and fetchAppliedDDLs treats everything as pending.
            if (executeQuery) {
                printf("\nCreating database %s.", dbName)
                this.sql = createDB(dbName)
            }
            if (generateFile) {
                printf("\nAdding database creation script for %s.", dbName)
                // Both scripts begin with the create-and-use lines, so each can be run against a
                // server without this database.
                devSqlFile.withWriterAppend("UTF-8") { writer ->
                    writer.write("create database if not exists "+dbName+";\n")
                    writer.write("use "+dbName+";\n")
                }
                prodSqlFile.withWriterAppend("UTF-8") { writer ->
                    writer.write("create database if not exists "+dbName+";\n")
                    writer.write("use "+dbName+";\n")
                }
            }
        }

        // Read before initialization entry "1" runs, so on a new database, where co_ddlmanager
        // does not yet exist, this is empty.
        Map<String, List<ModuleEntry> > appliedDDls = fetchAppliedDDLs()

        //Process DB initialization module
        Module initModule = modules.get(initializationModule)
        // Initialization entries are applied before commitPreviousDDLExecution, so their RECENT
        // rows are committed in the same run and never become rollback targets.
        if (initModule) {
            this.applyEntry(initModule.entries.get(INITIALIZATION_ENTRY_ID), true)
            processInitializationModule(initModule, appliedDDls.get(initModule.moduleName))
        }
        // once the initialization module is processed, only allow one "RECENT" active records

        commitPreviousDDLExecution()

        //Process all modules
        modules.each { moduleName, module ->
            if (moduleName != initializationModule) {
                // Modules run in directory order. A module with no recorded rows gets null here.
                processModule(module, appliedDDls.get(module.moduleName))
            }
        }

        print("\nProcess finished with ")
        // Counts only entries recorded in this run; entry "1" of the initialization module is not
        // included.
        this.appliedEntries > 0?printf("%d applied entries!\n", this.appliedEntries):printf("nothing applied\n")
        sql?.close()
    }

    /**
     * Processes a module and applies any missing DDL.
     * @param module Modules to process
     * @param appliedDDLs Applied DDLs for the module
     *
     */

     def processModule(Module module, List<ModuleEntry> appliedDDLs) throws Exception {
       // Entries are applied one by one, so an exception leaves earlier entries applied and
       // recorded.
       module.entries.each {entryId, moduleEntry ->
           if (!isEntryApplied(module.moduleName, entryId, appliedDDLs)) {
               applyEntry(moduleEntry)
           }
       }
     }




   /**
     * Checks the current system for pending changes in the ddl scripts and database.
     *
     * @return Brief description of the detected changes
     */
    String validate()throws Exception {
        // Read-only: the pending entries are collected only to be counted, and the initialization
        // module is left out.
        List<ModuleEntry> result = new ArrayList()
        sql = databaseExists(this.dbName)
        if (!sql) {
            throw new Exception("The database ${this.dbName} does not exist.")
        }
        Map modules = processDirectory(sqlFilesPath)
        Map appliedDDls = fetchAppliedDDLs()
        modules.each { moduleName, module ->
            if (moduleName != initializationModule) {
                module.entries.each { entryId, moduleEntry ->
                    if (!isEntryApplied(module.moduleName, entryId, appliedDDls.get(moduleName))) {
                        result.add(moduleEntry)
                    }
                }
            }
        }
        sql.close()
        // Only the count is reported, not which entries are pending.
        return result.isEmpty()?"Database is up-to-date!":"There are ${result.size()} entries to apply."
    }

	   /**
     * Gets the current version of the database as per Co_ddlManager.
     *
     * @return The latest version recorded in co_ddlmanager.
     */
    String version()throws Exception{
        def result = ""
        sql = databaseExists(this.dbName)
        if (!sql) {
            throw new Exception("The database ${this.dbName} does not exist.")
        }
        // The aggregate returns a single row, and its value is null when the table has no rows.
        sql.eachRow("select max(version) as latestVersion from co_ddlmanager"){row ->
              result = row.latestVersion
        }
        sql.close()
        return result
    }

    /**
     * Commit the previous database changes as per Co_ddlManager.
     */
    def commitPreviousDDLExecution() throws Exception {
        // The statuses are interpolated constants, so the same text serves both the executed
        // statement and the script line.
        String updateSql = "update co_ddlmanager set status = '${STATUS_COMMITTED}' where status = '${STATUS_RECENT}'"
       if (executeQuery) {
           sql.executeUpdate(updateSql)
       }
       if (generateFile) {
           // Written to both scripts because the update is not tied to one environment.
           storeEntry(updateSql+";\n\n", ENVIRONMENT_BOTH)
       }
    }

    /**
     * Gets the last executed DDLs from database.
     *
     * @return Map with the executed DDL records associated to each entry.
     */
    Map<String, List<ModuleEntry>> getRecentDDLStatements(){
        Map<String, List<ModuleEntry>> result = new LinkedHashMap()
        if (sql) {
            def co_ddlmanager_table = sql.getConnection().getMetaData().getTables(null, null, "co_ddlmanager", null)
            if(co_ddlmanager_table.next()) {
                // Only RECENT rows are loaded. Modules and, within each, entryId descend, so later
                // entries are undone first.
                sql.eachRow("select * from co_ddlmanager where status = '" + STATUS_RECENT + "' order by module desc,entryId desc"){row ->
                    List<ModuleEntry> entries = result.get(row.module)
                    if (entries == null) {
                        entries = new ArrayList()
                    }
                    ModuleEntry entry = new ModuleEntry()
                    entry.moduleName = row.module
                    entry.entryId = row.entryId
                    entry.ddlStatements = row.ddl.split(";")
                    // An empty rollbackddl splits into a single empty string, which the rollback
                    // loop skips.
                    entry.rollbackDdlStatements = row.rollbackddl.split(";")
                    entries.add(entry)
                    result.put(row.module, entries)
                }
            }
        }
        return result
    }


    /**
     * Removes a DDL record.
     */
    def removeDDLRecord(ModuleEntry moduleEntry) throws Exception {
        // This literal form is only written to the scripts; the database delete below uses bound
        // parameters.
        String removeSql = "delete from co_ddlmanager where status  = '${STATUS_RECENT}' and module  = '${moduleEntry.moduleName}' and entryId = '${moduleEntry.entryId}'"
        if (executeQuery) {
            sql.executeUpdate("delete from co_ddlmanager where status = ? and module = ? and entryId = ?", [STATUS_RECENT, moduleEntry.moduleName, moduleEntry.entryId])
            // Counted only when executing, so a run that only generates files reports zero
            // rolled-back entries.
            this.appliedEntries++
        }
        if (generateFile) {
            // Entries loaded from the table keep the BOTH default, so this goes to both rollback
            // scripts.
            storeEntry(removeSql + ";\n\n", moduleEntry.environmentType)
        }
    }

    /**
     * Removes recently added modules.
     *
     * The recent modules are identified by having the status RECENT.
     */
    def rollbackRecentModules(){
        if (generateFile) {
            Path p = Paths.get(getFileName(this.sqlOutputFilePath, this.dbName))

            // For example, "out", "shop" and version "3" give out/shop_3_DEV_ROLLBACK.sql and
            // out/shop_3_PROD_ROLLBACK.sql.
            String devSqlFilePath = p.getParent().toAbsolutePath().toString() + File.separator + p.getFileName().toString().replaceAll('\\.sql', '') + "_"+this.newVersion+"_"+ENVIRONMENT_DEV+"_"+SUFFIX_ROLLBACK+ ".sql"
            String prodSqlFilePath = p.getParent().toAbsolutePath().toString() + File.separator + p.getFileName().toString().replaceAll('\\.sql', '') + "_"+this.newVersion+"_"+ENVIRONMENT_PROD+"_"+SUFFIX_ROLLBACK +".sql"
            this.devSqlFile = new File(devSqlFilePath)
            this.prodSqlFile = new File(prodSqlFilePath)

            createSqlFile(devSqlFile)
            createSqlFile(prodSqlFile)
        }

        this.appliedEntries = 0
        def totalRecentStatements = 0

        // Unlike processAllModules, rollback requires an existing database and throws otherwise.
        this.sql = databaseExists(dbName)

           if (!sql) {
               throw new Exception("The database ${this.dbName} does not exist.")
           }

        Map<String, List<ModuleEntry>> recentDDL = getRecentDDLStatements()

        // Apply rollback statements
        if (recentDDL.isEmpty()) {
            // There was no DDL found
            printf("\nThere is nothing to rollback.")
        }else {
            recentDDL.each { moduleName, moduleEntries ->
                moduleEntries.each { entry ->
                    Boolean isThereRollback = false
                    if (entry.rollbackDdlStatements && entry.rollbackDdlStatements.size() > 0) {
                        // The return inside each only ends the current closure call, so every
                        // non-empty rollback statement of the entry is still run.
                        entry.rollbackDdlStatements.each { rollbackStatement ->
                            if (!rollbackStatement.isEmpty()) {
                                if (executeQuery) {
                                    printf("\nRolling back entryId:%s for module %s:\n%s", entry.entryId, moduleName, verbose ? rollbackStatement:'')
                                    // Each rollback statement runs through executeUpdate, one
                                    // statement per call.
                                    sql.executeUpdate(rollbackStatement)
                                }
                                if (generateFile) {
                                    storeEntry(rollbackStatement +";\n\n", entry.environmentType)
                                }
                                // Marks that at least one rollback statement exists, which decides
                                // whether the record is deleted.
                                isThereRollback = true
                                return true
                            }
                        }


                    }

                    // Delete the ddl entry only if there is a rollback statement
                    if (isThereRollback) {
                        // Entries without rollback statements keep their RECENT row, so they
                        // appear again in every later rollback.
                        removeDDLRecord(entry)
                    }

                    // Counts every RECENT entry, whether or not it had rollback statements.
                    totalRecentStatements++
                }
            }
            printf("\n\nRollback process finished with: %d Recent Entries and %d Rolled back Entries\n\n", totalRecentStatements , this.appliedEntries)
        }

        // Runs even when nothing was found to roll back.
        unblockPreviousDeployment()
        sql.close()
    }

    def unblockPreviousDeployment() throws Exception {
       // Sets every BLOCKED row of sy_deployment to UNBLOCKED, with no filter by deployment.
       String unblockDeploymentSql = "UPDATE sy_deployment SET rollbackStatus='UNBLOCKED' WHERE rollbackStatus='BLOCKED'"
        if (executeQuery) {
            sql.executeUpdate(unblockDeploymentSql)
        }
        if (generateFile) {
            storeEntry(unblockDeploymentSql+";\n\n", ENVIRONMENT_BOTH)
        }
    }
}
