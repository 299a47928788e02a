/*
 * Holds one file's name, size, modification time and download field as strings.
 */
package info.zenberex.fwe.edenofikemenEn;

public class FileData {
    public String filename;
    public String size;
    public String last_modified;
    public String download;
}
