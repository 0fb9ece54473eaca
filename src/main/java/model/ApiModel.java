package model;

/**
 * Marks a class whose fields are read from or written to the server's JSON.
 */
public interface ApiModel {
}
