package oracle.stellent.ridc.model;

import java.util.Set;

/**
 * A request or response: local data, named result sets and files.
 */
public interface DataBinder {

    /**
     * Returns the local data.
     *
     * @return the local data
     */
    public DataObject getLocalData();

    /**
     * Returns a local value.
     *
     * @param name the name
     * @return the value, or null
     */
    public String getLocal(String name);

    /**
     * Sets a local value.
     *
     * @param name the name
     * @param value the value
     */
    public void putLocal(String name, String value);

    /**
     * Returns a result set.
     *
     * @param name the name
     * @return the result set, or null
     */
    public DataResultSet getResultSet(String name);

    /**
     * Adds or replaces a result set.
     *
     * @param name the name
     * @param resultSet the result set
     */
    public void putResultSet(String name, DataResultSet resultSet);

    /**
     * Returns the names of the result sets, in the order they were put.
     *
     * @return the names
     */
    public Set<String> getResultSetNames();

    /**
     * Returns true if the binder holds files.
     *
     * @return true if it holds files
     */
    public boolean containsFiles();

    /**
     * Returns the names the files are held under.
     *
     * @return the names
     */
    public Set<String> getFileNames();

    /**
     * Returns a file.
     *
     * @param name the name it is held under, for example "primaryFile"
     * @return the file, or null
     */
    public TransferFile getFile(String name);

    /**
     * Adds a file.
     *
     * @param name the name to hold it under, for example "primaryFile"
     * @param file the file
     */
    public void addFile(String name, TransferFile file);
}
