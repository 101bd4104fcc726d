/*
 * Lazily fetches and caches the single PlatformDepts, always ImstlifePlatformDeptsImpl's instance.
 * The method is synchronized, so concurrent first calls get the same object.
 */
package com.zalvetia.vcammini.system;

public class PlatformDeptsGetter
{
        private static PlatformDepts platformDeptsInstance;

        public static synchronized PlatformDepts getPlatformDepts()
        {
                if (platformDeptsInstance != null)
                {
                        return platformDeptsInstance;
                }

                platformDeptsInstance = ImstlifePlatformDeptsImpl.getInstance();
                return platformDeptsInstance;
        }
}
