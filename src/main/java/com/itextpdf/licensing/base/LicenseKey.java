/*
 * Reads a license file from a path or a stream, refuses XML-format or unparsable content, verifies
 * its signature, then stores it in LicenseFileService and activates it. Activation applies the
 * expiration strategy and fires LicenseLoadedEvent, whose action rebuilds the product's reporting,
 * adds one event processor per product and registers statistics. If activation throws a runtime
 * exception, the file is removed again, so a failed load does not stay loaded.
 * getLoadedLicenseInfo reads back from the same store.
 */
package com.itextpdf.licensing.base;

import com.itextpdf.commons.actions.EventManager;
import com.itextpdf.commons.utils.MessageFormatUtil;
import com.itextpdf.commons.utils.SystemUtil;
import com.itextpdf.licensing.base.actions.LicenseITextProductEventProcessor;
import com.itextpdf.licensing.base.exceptions.LicenseKeyException;
import com.itextpdf.licensing.base.exceptions.LicenseKeyExceptionMessageConstant;
import com.itextpdf.licensing.base.info.LicenceTypeInfo;
import com.itextpdf.licensing.base.info.LicenseInfo;
import com.itextpdf.licensing.base.licensefile.LicenseFile;
import com.itextpdf.licensing.base.reporting.AbstractLicenseConfigurationEvent;
import com.itextpdf.licensing.base.reporting.ReportingHandlerKeeper;
import com.itextpdf.licensing.base.statistics.StatisticsEventHandler;
import com.itextpdf.licensing.base.strategy.IStrategy;
import com.itextpdf.licensing.base.strategy.StrategyFactory;
import com.itextpdf.licensing.base.util.CertificateWorker;
import com.itextpdf.licensing.base.util.JsonUtil;
import com.itextpdf.licensing.base.util.SigningUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;

/**
 * Loads license files. A file is used only after its signature has verified.
 */
public final class LicenseKey {
    private LicenseKey() {
    }

    public static void loadLicenseFile(String licenseFilePath) throws IOException {
        // The try-with-resources closes the file stream that this method opened, while the stream
        // overload leaves closing to its caller.
        try (InputStream is = Files.newInputStream(Paths.get(licenseFilePath))) {
            loadLicenseFile(is);
        }
    }

    /**
     * Parses the JSON license, refuses the old XML format, verifies the signature and loads it.
     */
    public static void loadLicenseFile(InputStream licenseFileStream) throws IOException {
        // The whole stream is read as UTF-8 and trimmed, so leading whitespace cannot hide the '<'
        // check below.
        String content = new String(licenseFileStream.readAllBytes(), StandardCharsets.UTF_8).trim();
        // Content that starts with '<' is taken to be the old XML format and is refused before any
        // JSON parsing.
        if (content.startsWith("<")) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.OLD_LICENSE_FORMAT);
        }
        LicenseFile licenseFile = JsonUtil.deserializeFromString(content, LicenseFile.class);
        if (licenseFile == null) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.CORRUPTED_LICENSE_FILE);
        }
        // Loading happens only if checkSignature returns normally, so an unchecked file never
        // reaches LicenseFileService or reporting.
        SigningUtil.checkSignature(licenseFile, new CertificateWorker());
        loadVerifiedLicenseFile(licenseFile);
    }

    /**
     * Gives the type of the product's loaded license, and its remaining events when asked.
     */
    public static LicenseInfo getLoadedLicenseInfo(String productName, boolean withRemainingEvents) {
        LicenseFile licenseFile = LicenseFileService.getLicenseFileForProduct(productName);
        if (licenseFile == null) {
            // The file must have been loaded earlier through loadLicenseFile, otherwise this
            // throws instead of returning null.
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.LICENSE_FILE_NOT_LOADED);
        }
        LicenceTypeInfo type;
        try {
            // Upper-casing with Locale.ROOT maps "trial" to TRIAL whatever the default locale is;
            // a null type (NullPointerException) and an unknown name (IllegalArgumentException)
            // both end in the catch as UNEXPECTED_LICENSE_TYPE.
            type = LicenceTypeInfo.valueOf(licenseFile.getType().toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            throw new LicenseKeyException(MessageFormatUtil.format(
                    LicenseKeyExceptionMessageConstant.UNEXPECTED_LICENSE_TYPE, licenseFile.getType()));
        }
        // The reporting handler is asked for remaining events only when the caller wants them,
        // otherwise LicenseInfo carries null.
        return new LicenseInfo(type, withRemainingEvents
                ? ReportingHandlerKeeper.getReportingHandler().getRemainingEvents(licenseFile) : null);
    }

    /**
     * Stores a license file whose signature has verified, applies its expiration strategy and fires
     * the event that registers its product's processor, reporting and statistics. The file is
     * unloaded again when any of that fails.
     */
    static void loadVerifiedLicenseFile(LicenseFile licenseFile) {
        String productName = licenseFile.getProduct();
        // The product name is the store key, and ConcurrentHashMap rejects null keys, so it is
        // checked before anything is stored.
        if (productName == null) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.PRODUCT_NAME_CAN_NOT_BE_NULL);
        }
        // Storing comes first because the expiration strategy and the loaded event act on the
        // product's loaded file; updateReportingForProduct, for example, rebuilds from it and
        // drops the product when none is loaded.
        LicenseFileService.putLicenseFile(licenseFile);
        try {
            applyExpirationStrategy(licenseFile);
            EventManager.getInstance().onEvent(new LicenseLoadedEvent(productName));
        } catch (RuntimeException e) {
            LicenseFileService.removeLicenseFile(productName);
            throw e;
        }
    }

    private static void applyExpirationStrategy(LicenseFile licenseFile) {
        // Without an expire date the license does not expire and no strategy is applied.
        if (licenseFile.getExpire() == null) {
            return;
        }
        Date expiration;
        try {
            // The license is valid through its expire day (UTC).
            expiration = Date.from(LocalDate.parse(licenseFile.getExpire()).plusDays(1)
                    .atStartOfDay(ZoneOffset.UTC).toInstant());
        } catch (RuntimeException e) {
            // A date that LocalDate.parse rejects (not ISO yyyy-MM-dd) fails the load, with the
            // product named in the message.
            throw new LicenseKeyException(MessageFormatUtil.format(
                    LicenseKeyExceptionMessageConstant.INVALID_LICENSE_FILE_EXPIRE_DATE, licenseFile.getProduct()));
        }
        // Still valid: for expire day D the cut-off is 00:00 UTC of day D+1, so all of day D in
        // UTC passes here.
        if (SystemUtil.getRelativeTimeMillis() < expiration.getTime()) {
            return;
        }
        // An expired license must say what to do, so a missing onExpiration fails the load.
        if (licenseFile.getOnExpiration() == null) {
            throw new LicenseKeyException(LicenseKeyExceptionMessageConstant.INVALID_EXPIRATION_STRATEGY);
        }
        IStrategy strategy = StrategyFactory.createLicenseFileExpirationStrategy(licenseFile.getProduct(),
                licenseFile.getOnExpiration(), expiration, licenseFile.getGracePeriod());
        // The strategy is told of the failure and then run; whatever it throws goes up to
        // loadVerifiedLicenseFile, which unloads the file.
        strategy.onFailure();
        strategy.onProcessing();
    }

    private static final class LicenseLoadedEvent extends AbstractLicenseConfigurationEvent {
        private final String productName;

        LicenseLoadedEvent(String productName) {
            this.productName = productName;
        }

        @Override
        protected void doSynchronizedAction() {
            getReportingHandler().updateReportingForProduct(productName);
            // Reloading a product keeps its existing processor, so a product gets a single
            // processor however often it is loaded.
            if (!getLicenseProcessors().containsKey(productName)) {
                addProcessor(new LicenseITextProductEventProcessor(productName));
            }
            StatisticsEventHandler.register();
        }
    }
}
