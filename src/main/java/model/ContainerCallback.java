package model;

/**
 * What the host gives the container to be told of its changes. The container stores it only and
 * reports no change to it.
 */
public interface ContainerCallback {
}
