/* Stand-in for the host app's class: the host's database access (never made here). */
package com.tencent.mobileqq.persistence;

public class EntityManagerFactory {
}
