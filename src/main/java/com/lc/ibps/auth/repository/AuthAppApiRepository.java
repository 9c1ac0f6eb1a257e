/*
 * Spring repository that creates AuthAppApi instances bound to its injected JdbcTemplate, so every
 * instance writes through the same data source.
 */
package com.lc.ibps.auth.repository;

import com.lc.ibps.auth.domain.AuthAppApi;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AuthAppApiRepository {

    @Resource
    private JdbcTemplate jdbcTemplate;

    public AuthAppApi newInstance() {
        return new AuthAppApi(jdbcTemplate);
    }
}
