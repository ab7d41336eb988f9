/*
 * Converts each .sql file in one directory into a numbered .ddl file in another. convertToDDL
 * visits the files that match .sql and passes convertFile a running counter, which becomes the
 * output file's prefix. convertFile splits the file on semicolon-newline and writes each non-blank
 * statement as a numbered entry.
 */
package com.drasalia.build

import org.apache.commons.io.FileUtils

class DBManagerTools {

    static def convertToDDL(String fromDir, String toDir) {
        if (!fromDir || !toDir) {
            throw new Exception('fromDir nor toDir can be null')
        }
        def dir = new File(fromDir)
        def counter = 1
        dir.eachFileMatch(~/.*\.sql/) {File file->
            printf('Converting file:%s...\n', file.name)
            // The counter rises for every matched file, so an empty file that is skipped leaves a
            // gap in the numbering.
            convertFile(file, toDir, counter++)
        }
    }

    private static def convertFile(File file, String toDir, int counter) {
        String fileContent = FileUtils.readFileToString(file)
        if (!fileContent) {
            return
        }
        String[] sqls = fileContent.split(';\n')
        def sb = new StringBuilder()
        def entryId = 1
        // each non-blank statement becomes a numbered "-{id:sql-}" entry
        sqls.each{
            def sql = it.trim()
            if (sql) {
                sb.append('-{' + entryId + ':' + sql + '-}\n')
                entryId++
            }
        }
        // For example, counter 2 and file mysql_cc_users.sql give 002_users.
        def fileName = sprintf('%03d_%s', counter, file.name.split('\\.')[0].replace('mysql_cc_', ''))
        File targetFile = new File(toDir + '/' + fileName + '.ddl')
        if (!targetFile.exists()) {
            targetFile.createNewFile()
        }
        FileUtils.writeStringToFile(targetFile, sb.toString())
    }

    static void main(String... args) {
        convertToDDL('database/mysql/mysql_00_baseline_corecomponents', 'database/mysql/modules')
    }
}
