package com.lanvino.common.controller.im;

/**
 * A remote store of the owner's messages that ImData may be given.
 */
public interface IImRemoteStorage {
}
