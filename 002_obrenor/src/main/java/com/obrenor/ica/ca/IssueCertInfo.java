package com.obrenor.ica.ca;

import com.obrenor.raapi.info.UserInfo;

/**
 * The holder and request fields of a certificate the CA issues.
 */
public class IssueCertInfo extends UserInfo {
}
