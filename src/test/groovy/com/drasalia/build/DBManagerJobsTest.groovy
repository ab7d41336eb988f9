/*
 * One test a job of the dbmanager plugin, against the example's DDL tree and the MySQL-speaking
 * server named by DB_HOST, DB_PORT, DB_USER and DB_PASSWORD. Each DDLManager gets the executeQuery
 * and generateFile flags that DBManagerPlugin sets for its task.
 */
package com.drasalia.build

import groovy.sql.Sql
import java.nio.file.Files
import org.junit.After
import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail
import static org.junit.Assert.assertEquals

class DBManagerJobsTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own temporary
     * folder for generated scripts and script names from different tests cannot clash; the folder
     * is not deleted here.
     */
    File out = Files.createTempDirectory('dbmanager').toFile()
    /**
     * Holds every name passed to fresh; dropDatabases drops all of them, both when a test starts a
     * new database and after each test.
     */
    List<String> databases = []

    /**
     * Connection settings come from the environment, with local defaults. newVersion '7' is why
     * script files are named like dbm_script_7_DEV.sql and why version() returns '7'.
     */
    DDLManager manager(String name, boolean executeQuery, boolean generateFile) {
        def env = System.getenv()
        def settings = new DBManagerExtension(driver: 'com.mysql.cj.jdbc.Driver', host: env.DB_HOST ?: '127.0.0.1',
                port: env.DB_PORT ?: '3306', user: env.DB_USER ?: 'dbmanager', password: env.DB_PASSWORD ?: 'dbmanager',
                name: name, sqlFilesPath: new File('example/database/modules').absolutePath, newVersion: '7',
                sqlOutputFilePath: out.path)
        DDLManager ddlManager = new DDLManager(settings)
        // The flags are assigned after construction, so they override whatever the constructor
        // set: executeQuery runs entries against the server, and generateFile writes scripts into
        // out.
        ddlManager.executeQuery = executeQuery
        ddlManager.generateFile = generateFile
        return ddlManager
    }

    /**
     * Applies every module to the server without writing files, and returns the manager so the
     * caller can read appliedEntries.
     */
    DDLManager update(String name) {
        DDLManager ddlManager = manager(name, true, false)
        ddlManager.processAllModules()
        return ddlManager
    }

    Sql server() {
        // An empty database name gives a connection not bound to any database. Callers therefore
        // qualify tables as name.table and can see several databases at once.
        return manager('', true, true).connectToDB('')
    }

    /** Starts the test on a database of the given name that does not exist. */
    String fresh(String name) {
        // The name is registered before dropping. A database left over from an earlier run is
        // cleared, and the @After hook still drops it if the test fails. In the first test,
        // fresh('dbm_both') also drops dbm_update, which is already registered.
        databases << name
        dropDatabases()
        return name
    }

    List rows(String name) {
        // Rows come back as module:entryId:status, ordered by module then entryId. 'ddlmanager'
        // therefore sorts after '001_shop' and '002_payment', because digits sort before letters.
        return server().rows('select module, entryId, status from ' + name + '.co_ddlmanager order by module, entryId')
                .collect { "$it.module:$it.entryId:$it.status" as String }
    }

    @After
    void dropDatabases() {
        Sql sql = server()
        // 'if exists' lets the drop pass quietly for databases a test never created, such as the
        // one in the script-only test.
        databases.each { sql.execute('drop database if exists ' + it) }
        sql.close()
    }

    @Test
    void updateAppliesPendingEntriesThenCommitsThemOnTheNextRun() {
        fresh('dbm_update')
        // On the first run the module entries stay RECENT, while the ddlmanager entry is recorded
        // as COMMITTED. The second run applies nothing and turns RECENT rows into COMMITTED; only
        // the first row is checked.
        assertEquals(6, update('dbm_update').appliedEntries)
        assertEquals(['001_shop:1:RECENT', '001_shop:2:RECENT', '001_shop:3:RECENT', '001_shop:4:RECENT', '002_payment:1:RECENT', 'ddlmanager:2:COMMITTED'], rows('dbm_update'))
        assertEquals(['co_ddlmanager', 'shop_customer', 'shop_order', 'shop_payment', 'sy_deployment'], server().rows('show tables from dbm_update').collect { it[0] })
        assertEquals(0, update('dbm_update').appliedEntries)
        assertEquals(['001_shop:1:COMMITTED'], rows('dbm_update').take(1))
        // both flags on, as DDLManager starts: the procedure runs without its script's DELIMITER lines
        fresh('dbm_both')
        manager('dbm_both', true, true).processAllModules()
        assertEquals(['shop_customer_count'], server().rows("show procedure status where db = 'dbm_both'").collect { it.Name })
    }

    @Test
    void createScriptFileWritesEachEnvironmentWithoutADatabase() {
        fresh('dbm_script')
        DDLManager ddlManager = manager('dbm_script', false, true)
        ddlManager.processAllModules()
        // With executeQuery off, one script per environment is written, named
        // name_version_ENV.sql.
        String dev = new File(out, 'dbm_script_7_DEV.sql').text
        String prod = new File(out, 'dbm_script_7_PROD.sql').text
        [dev, prod].each {
            assert it.startsWith('create database if not exists dbm_script;\nuse dbm_script;\nCREATE TABLE IF NOT EXISTS co_ddlmanager')
            assert it.contains('DELIMITER //\n\nCREATE PROCEDURE shop_customer_count()')
            assert it.contains("values ('001_shop','1','CREATE TABLE shop_customer")
        }
        // Environment-specific entries: DEV gets the seed INSERT but not the index, and PROD gets
        // the index but not the seed.
        assert dev.contains('\nINSERT INTO shop_customer') && !dev.contains('CREATE INDEX')
        assert prod.contains('\nCREATE INDEX shop_customer_name') && !prod.contains('INSERT INTO shop_customer')
        // Script generation never touched the server, so the database still does not exist.
        assert ddlManager.databaseExists('dbm_script') == null
    }

    @Test
    void validateCountsPendingEntriesAndFailsWithoutDatabase() {
        fresh('dbm_validate')
        DDLManager ddlManager = manager('dbm_validate', true, true)
        // validate throws while the database is missing. createDB makes it, and the connection it
        // returns is closed at once.
        shouldFail { ddlManager.validate() }
        ddlManager.createDB('dbm_validate').close()
        assertEquals('There are 5 entries to apply.', ddlManager.validate())
        update('dbm_validate')
        assertEquals('Database is up-to-date!', ddlManager.validate())
    }

    @Test
    void versionIsTheHighestRecorded() {
        fresh('dbm_version')
        update('dbm_version')
        assertEquals('7', manager('dbm_version', true, true).version())
    }

    @Test
    void rollbackUpdateUndoesRecentEntriesAndUnblocksDeployments() {
        fresh('dbm_rollback')
        update('dbm_rollback')
        // A BLOCKED deployment row is planted so that the rollback's unblocking step can be seen.
        server().execute("insert into dbm_rollback.sy_deployment (rollbackStatus) values ('BLOCKED')")
        DDLManager ddlManager = manager('dbm_rollback', true, false)
        ddlManager.rollbackRecentModules()
        // later modules first, as a table of 002_payment references one of 001_shop
        assertEquals(4, ddlManager.appliedEntries)
        // the PROD-only entry was recorded without statements, so it has no rollback to run
        assertEquals(['001_shop:3:RECENT', 'ddlmanager:2:COMMITTED'], rows('dbm_rollback'))
        assertEquals(['co_ddlmanager', 'sy_deployment'], server().rows('show tables from dbm_rollback').collect { it[0] })
        assertEquals('UNBLOCKED', server().firstRow('select rollbackStatus from dbm_rollback.sy_deployment').rollbackStatus)
    }

    @Test
    void rollbackCreateScriptWritesLaterEntriesFirstAndLeavesTheDatabase() {
        fresh('dbm_rollback_script')
        update('dbm_rollback_script')
        // In script-only mode the rollback writes DEV and PROD files with identical content and
        // leaves the database alone. That is why the five RECENT rows remain.
        manager('dbm_rollback_script', false, true).rollbackRecentModules()
        String dev = new File(out, 'dbm_rollback_script_7_DEV_ROLLBACK.sql').text
        assertEquals(dev, new File(out, 'dbm_rollback_script_7_PROD_ROLLBACK.sql').text)
        assert dev.startsWith('DROP TABLE shop_payment;\n\ndelete from co_ddlmanager where status  = \'RECENT\' and module  = \'002_payment\' and entryId = \'1\';\n\nDROP PROCEDURE shop_customer_count;')
        // The range check needs the seed DELETE to be present (index not -1) and to come before
        // DROP TABLE shop_order.
        assert dev.indexOf("DELETE FROM shop_customer WHERE name = 'Test customer';") in 0..<dev.indexOf('DROP TABLE shop_order;')
        assert dev.endsWith("UPDATE sy_deployment SET rollbackStatus='UNBLOCKED' WHERE rollbackStatus='BLOCKED';\n\n")
        assertEquals(5, rows('dbm_rollback_script').count { it.endsWith('RECENT') })
    }

    @Test
    void sql2ddlNumbersOneEntryPerStatementAndNeedsBothFolders() {
        // Each statement of every .sql file becomes a numbered -{n:...-} entry, counted from 1, in
        // a .ddl file of the same base name. A null source folder must throw.
        DBManagerTools.convertToDDL('example/database/sql', out.path)
        assertEquals('-{1:CREATE TABLE cc_users (id INT PRIMARY KEY, login VARCHAR(50))-}\n' +
                '-{2:CREATE INDEX cc_users_login ON cc_users (login)-}\n', new File(out, '001_users.ddl').text)
        shouldFail { DBManagerTools.convertToDDL(null, out.path) }
    }
}
