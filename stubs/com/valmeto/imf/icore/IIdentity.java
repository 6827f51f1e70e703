// Stand-in for the host's metadata object framework: the identity of an object.
package com.valmeto.imf.icore;

import java.io.Serializable;

public interface IIdentity extends Serializable {
}
