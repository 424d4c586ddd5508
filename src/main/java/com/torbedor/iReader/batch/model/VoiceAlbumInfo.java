package com.torbedor.iReader.batch.model;

import java.io.Serializable;

public class VoiceAlbumInfo implements Serializable {
}
