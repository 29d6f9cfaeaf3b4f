// Stand-in for the maker's toolkit file operations; a failure is thrown as UncheckedIOException.
package com.zoho.toolkit.commons.file;

import java.nio.file.Path;

public interface FileHandler {

    void delete(Path path);

    void move(Path source, Path target);

    void copyIntoDirectory(Path file, Path directory);
}
