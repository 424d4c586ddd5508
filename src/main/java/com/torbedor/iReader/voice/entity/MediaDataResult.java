package com.torbedor.iReader.voice.entity;

/**
 * The media data that LocalVoiceFileManager keeps beside its path provider.
 */
public class MediaDataResult {
}
