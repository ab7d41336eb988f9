/*
 * Registers two settings extensions, dbmanager and sql2ddlSettings, and seven database-group
 * tasks. Six tasks build a fresh DDLManager from dbmanager and set its executeQuery and
 * generateFile flags to pick between running changes against the database and writing them to a
 * script, for updates and rollbacks. sql2ddl calls DBManagerTools instead.
 */
package com.drasalia.build

import org.gradle.api.Plugin
import org.gradle.api.Project

class DBManagerPlugin implements Plugin<Project> {

	void apply(Project project) {
		project.extensions.create("dbmanager", DBManagerExtension)
		project.extensions.create("sql2ddlSettings", FromSqlToDDL)

		// The closure is added as a task action, so the manager is built when the task runs, after
		// the build script has filled in the dbmanager block.
		def update = project.task("update") << {
			DDLManager ddlManager = createDDLManager(project)
			ddlManager.executeQuery = true
			ddlManager.generateFile = false
			ddlManager.processAllModules()
		}
		update.group = "database"

		def createScriptFile = project.task('createScriptFile') << {
			DDLManager ddlManager = createDDLManager(project)
			ddlManager.executeQuery = false
			ddlManager.processAllModules()
		}
		createScriptFile.group = "database"

		def validate = project.task("validate") << {
			DDLManager ddlManager = createDDLManager(project)
			println ddlManager.validate()
		}
		validate.group = "database"

        def version = project.task("version") << {
			DDLManager ddlManager = createDDLManager(project)
			println ddlManager.version()
        }
		version.group = "database"

		def sql2ddl = project.task("sql2ddl") << {
			// Reads both directories from the sql2ddlSettings extension when the task runs, so
			// values set after plugin application are used.
			return DBManagerTools.convertToDDL(project.sql2ddlSettings.sourceDir, project.sql2ddlSettings.targetDir)
		}
		sql2ddl.group = "database"

		def rollbackUpdate = project.task("rollbackUpdate") << {
			DDLManager ddlManager = createDDLManager(project)
			ddlManager.executeQuery = true
			ddlManager.generateFile = false
			return ddlManager.rollbackRecentModules()
		}
		rollbackUpdate.group = "database"

		// Mirrors rollbackUpdate but writes the rollback to a file instead of running it.
		def rollbackCreateScript = project.task("rollbackCreateScript") << {
			DDLManager ddlManager = createDDLManager(project)
			ddlManager.executeQuery = false
			ddlManager.generateFile = true
			return ddlManager.rollbackRecentModules()
		}
		rollbackCreateScript.group = "database"
	}

	DDLManager createDDLManager(Project project) throws Exception{
		// Under Groovy truth a null extension fails here, and the thrown exception stops the
		// calling task.
		if (project.dbmanager){
			return new DDLManager(project.dbmanager)
		}else{
			throw new Exception("dbmanager settings not applied. Exiting the process!")
		}
	}
}
