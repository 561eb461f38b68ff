/*
 * Response type for file requests that adds no fields to Result and skips any JSON properties it
 * does not recognise.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileResult extends Result {
}
