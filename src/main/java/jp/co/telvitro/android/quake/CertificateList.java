package jp.co.telvitro.android.quake;

import java.util.ArrayList;

/**
 * The signing certificates this app is published with, as CertificateEntry items. None is known
 * to this source tree, so the list is empty and every signature check fails.
 */
final class CertificateList extends ArrayList {
}
