package com.itextpdf.licensing.base.strategy;

import com.itextpdf.licensing.base.LicenseFileService;
import com.itextpdf.licensing.base.exceptions.LicenseKeyException;

import org.slf4j.LoggerFactory;

/**
 * Strategy that on failure switches the product to AGPL: its license file is unloaded, so its
 * events are no longer limited or reported. It logs the switch and throws the exception message.
 */
public class AgplStrategy extends DoNothingStrategy {
    private final String exceptionMessage;
    private final String switchedMessage;
    private final String productName;

    public AgplStrategy(String exceptionMessage, String switchedMessage, String productName) {
        this.exceptionMessage = exceptionMessage;
        this.switchedMessage = switchedMessage;
        this.productName = productName;
    }

    @Override
    public void onFailure() {
        LicenseFileService.removeLicenseFile(productName);
        LoggerFactory.getLogger(AgplStrategy.class).error(switchedMessage);
        throw new LicenseKeyException(exceptionMessage);
    }
}
