// Stand-in for the Evnorix flight SDK's camera file: the app only names the type.
package com.evnorix.core;

public class CameraFile {
}
