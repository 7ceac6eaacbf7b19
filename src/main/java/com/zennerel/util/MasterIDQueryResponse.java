package com.zennerel.util;

/**
 * The server's answer to a master ID query for one patient: the source pair that was asked
 * about and its master pair, null when the query failed.
 */
public class MasterIDQueryResponse {

    public PatientIDPair sourcePair;

    public PatientIDPair masterPair;
}
