package com.itextpdf.licensing.base.reporting.volume;

import com.itextpdf.commons.actions.AbstractProductProcessITextEvent;
import com.itextpdf.licensing.base.LicenseFileService;
import com.itextpdf.licensing.base.licensefile.LicenseFile;

/**
 * Turns a confirmed product event into a single count under the key of its product's license.
 */
public class VolumeDataFactory {
    public VolumeData create(AbstractProductProcessITextEvent event) {
        LicenseFile licenseFile = LicenseFileService.getLicenseFileForProduct(event.getProductName());
        return new VolumeData(licenseFile == null ? null : licenseFile.getKey(), event.getProductName(),
                event.getEventType(), 1);
    }
}
