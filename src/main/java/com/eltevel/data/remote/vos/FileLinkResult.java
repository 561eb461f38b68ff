/*
 * Subclass of Result adding no fields; unknown JSON properties are ignored.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileLinkResult extends Result {
}
