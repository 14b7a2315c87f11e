package com.inet.facturx.profiles;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A POJO for storing the data from the data.properties files.
 */
@JsonData
public class NodeData {

    /**
     * Model path of the node; the provider uses it as the key when matching this data against the
     * built model tree.
     */
    private String path;
    private int min;
    private int max;
    private List<String> btCodes;

    /**
     * Leaves all fields unset; the JSON deserializer fills them from a data.properties value.
     */
    private NodeData() {
        // used by the JSON Deserializer
    }

    /**
     * Create a new node data SPOJO
     * 
     * @param path the path in the model containing all relevant data
     * @param min the minimal number of occurrences, 0 if not required
     * @param max the maximal number of occurrences, 1 for single or unlimited for repeating
     * @param btCode the business term code, nullable
     */
    public NodeData( @Nonnull String path, int min, int max, @Nullable String btCode ) {
        // A null or empty code gives an empty list rather than a list holding one empty entry, so
        // callers can test size() > 0.
        this( path, min, max, ( btCode == null || btCode.isEmpty() ) ? new ArrayList<>() : new ArrayList<>(
                Arrays.asList( btCode ) ) );
    }

    /**
     * Create a new node data SPOJO
     * 
     * @param path the path in the model containing all relevant data
     * @param min the minimal number of occurrences, 0 if not required
     * @param max the maximal number of occurrences, 1 for single or unlimited for repeating
     * @param btCodes the business term codes, nullable
     */
    public NodeData( @Nonnull String path, int min, int max, @Nullable List<String> btCodes ) {
        this.path = path;
        this.min = min;
        this.max = max;
        // The given list is kept as is, not copied. Null becomes an empty list, so getBtCodes
        // never returns null for instances built here.
        this.btCodes = btCodes != null ? btCodes : new ArrayList<>();
    }

    /**
     * Get the path contained in this object.
     * 
     * @return the path as string
     */
    public @Nonnull String getPath() {
        return path;
    }

    /**
     * Get the minimal number of occurrences
     * 
     * @return a number representing the minimal number of occurrences, 0 if optional
     */
    public int getMin() {
        return min;
    }

    /**
     * Get the maximal number of occurrences
     * 
     * @return a number representing the maximal number of occurrences
     */
    public int getMax() {
        return max;
    }

    /**
     * Get some business term related data.
     * 
     * @return a list of business terms, never null
     */
    public @Nonnull List<String> getBtCodes() {
        return btCodes;
    }

}
