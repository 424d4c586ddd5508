package com.torbedor.iReader.read.Core.Class;

public class CoreStateManager {
}
