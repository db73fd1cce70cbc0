/*
 * Contract for a pre-install check that rejects an uploaded upgrade package by throwing.
 */
package com.telvirel.update.helper;

import com.telvirel.update.UpdateConfig;
import com.telvirel.update.UpgradeConfig;

public interface IUpgradeCheck {

    void check(UpgradeConfig upgradeConfig, UpdateConfig updateConfig) throws Exception;
}
