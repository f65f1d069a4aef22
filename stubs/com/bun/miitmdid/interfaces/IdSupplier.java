package com.bun.miitmdid.interfaces;

/** Stand-in for the OAID SDK's id supplier. */
public interface IdSupplier {
    String getOAID();
}
