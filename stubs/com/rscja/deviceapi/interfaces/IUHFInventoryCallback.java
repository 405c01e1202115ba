// Stands in for the Chainway UHF SDK's IUHFInventoryCallback: a simulated reader reports each tag it reads.
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

public interface IUHFInventoryCallback {
    void callback(UHFTAGInfo uhftagInfo);
}
