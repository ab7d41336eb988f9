/*
 * Holds a source and target directory path as plain properties.
 */
package com.drasalia.build

class FromSqlToDDL {
    String sourceDir
    String targetDir
}
