package com.obrenor.ica.ca;

import com.obrenor.raapi.result.OperationResult;

/**
 * 此类代表ICA服务器LDAP发布的结果
 *
 */
public class LdapPublisherResult extends OperationResult {
}
