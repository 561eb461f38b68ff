/*
 * A plain string key and value, resolved from Result under the name "KeyValueResult".
 */
package com.eltevel.data.remote.vos;

public class KeyValueResult extends Result {
    public String key;
    public String value;
}
