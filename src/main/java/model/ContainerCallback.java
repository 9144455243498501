package model;

/**
 * What the host gives the container to be told of its changes. The container stores it only; no
 * change is reported yet.
 */
public interface ContainerCallback {
}
