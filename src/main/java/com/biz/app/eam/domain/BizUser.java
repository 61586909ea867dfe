package com.biz.app.eam.domain;

/**
 * A user; the login DAOs return users as maps, so this type carries only the domain codes.
 */
public class BizUser extends BizBaseDomain {
}
