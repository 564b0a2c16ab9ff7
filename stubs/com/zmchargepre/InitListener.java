// Stand-in for the charge SDK (not the vendor's code): the answer to init.
package com.zmchargepre;

public interface InitListener {
    void onInitResult(int retcode, String result);
}
