// Stand-in for the Getui push SDK (not served by any registry): the result of a push command (no push host here, so none arrive).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
