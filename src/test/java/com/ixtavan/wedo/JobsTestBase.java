package com.ixtavan.wedo;

import com.ixtavan.component.permission.dao.PermissionDao;
import com.ixtavan.component.permission.dao.RoleDao;
import com.ixtavan.component.permission.dao.RoleExtsDao;
import com.ixtavan.component.permission.dao.RolePermissionDao;
import com.ixtavan.component.permission.dao.UserRoleDao;
import com.ixtavan.component.permission.enums.PermissionLevel;
import com.ixtavan.component.permission.enums.PermissionType;
import com.ixtavan.component.permission.po.Permission;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.component.permission.po.RoleExt;
import com.ixtavan.component.permission.po.RolePermission;
import com.ixtavan.component.permission.po.UserRole;
import com.ixtavan.component.permission.util.PasswordUtil;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.UserStatus;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.dao.UserSchoolDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.user.po.UserSchool;
import com.ixtavan.wedo.sal.login.dto.LoginUserPermission;
import com.ixtavan.wedo.sal.login.service.LoginService;

import java.util.Collections;
import java.util.Date;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import standin.StandInServer;

/**
 * What the job tests share: the start's Spring context, the stand-in server, and the rows a caller stands
 * on (a school, roles with their permission codes, staff), made through the DAOs; {@link #login} logs a
 * user in with LoginService and sets it as the current user, as the web layer does.
 */
@SpringJUnitConfig(WedoApplication.class)
public abstract class JobsTestBase {

    protected static final Random RANDOM = new Random();

    /** Every user that {@link #user} makes has this password. */
    protected static final String PASSWORD = "secret1";

    @Autowired protected LoginService loginService;
    @Autowired protected RoleDao roleDao;
    @Autowired protected RoleExtsDao roleExtsDao;
    @Autowired protected PermissionDao permissionDao;
    @Autowired protected RolePermissionDao rolePermissionDao;
    @Autowired protected UserRoleDao userRoleDao;
    @Autowired protected UserDao userDao;
    @Autowired protected UserSchoolDao userSchoolDao;
    @Autowired protected SchoolDao schoolDao;
    @Autowired protected StudentDao studentDao;

    @BeforeAll
    static void startStandIn() {
        StandInServer.start();
    }

    /** Six digits that make this test's names unique. */
    protected static String tag() {
        return String.valueOf(100000 + RANDOM.nextInt(900000));
    }

    protected static String mobile() {
        return "13" + (100000000 + RANDOM.nextInt(900000000));
    }

    protected School school(String name) {
        School school = new School();
        school.setName(name);
        schoolDao.save(school);
        return school;
    }

    /** A role of the given type that holds a permission for each code. */
    protected Role role(String name, RoleType type, PermissionCode... codes) {
        Role role = new Role();
        role.setName(name);
        roleDao.save(role);
        RoleExt ext = new RoleExt();
        ext.setRoleId(role.getId());
        ext.setExtId(type.getType());
        ext.setExtName(type.getName());
        roleExtsDao.save(ext);
        for (PermissionCode code : codes) {
            grant(role, permission(code.getName(), 0L, PermissionLevel.SECOND.getLevel()));
        }
        return role;
    }

    protected Permission permission(String name, Long parentId, int level) {
        Permission permission = new Permission();
        permission.setName(name);
        permission.setDisplay(name + "页");
        permission.setUrl("/" + name);
        permission.setParentId(parentId);
        permission.setLevel(level);
        permission.setType(PermissionType.MENU.getType());
        permissionDao.save(permission);
        return permission;
    }

    protected void grant(Role role, Permission permission) {
        RolePermission grant = new RolePermission();
        grant.setRoleId(role.getId());
        grant.setPermissionId(permission.getId());
        rolePermissionDao.save(grant);
    }

    /** A working staff member of the school with the role, the password {@link #PASSWORD} and a new mobile. */
    protected User user(String name, Long supervisor, Role role, School school) {
        User user = new User();
        user.setName(name);
        user.setMobile(mobile());
        user.setPassword(PasswordUtil.createHash(PASSWORD));
        user.setStatus(UserStatus.NORMAL.getStatus());
        user.setIsDisplay(BizConf.TRUE);
        user.setSuperVisor(supervisor);
        user.setCreateTime(new Date());
        userDao.save(user);
        UserRole userRole = new UserRole();
        userRole.setUserId(user.getId());
        userRole.setRoleId(role.getId());
        userRole.setRoleName(role.getName());
        userRoleDao.saveAll(Collections.singletonList(userRole));
        UserSchool userSchool = new UserSchool();
        userSchool.setUserId(user.getId());
        userSchool.setSchoolId(school.getId());
        userSchoolDao.save(userSchool);
        return user;
    }

    /** A student (not a clue) of the school with a new mobile and no adviser. */
    protected Student student(String name, School school) {
        return student(name, mobile(), school, null);
    }

    /** A student (not a clue) of the school, with the adviser and the mobile, either of which may be null. */
    protected Student student(String name, String mobile, School school, User adviser) {
        Student student = new Student();
        student.setName(name);
        student.setMobile(mobile);
        student.setSchoolId(school.getId());
        student.setAdviserId(adviser == null ? 0L : adviser.getId());
        student.setStatus(ClueStatus.STUDENT.getStatus());
        student.setCreateTime(new Date());
        studentDao.save(student);
        return student;
    }

    /** Logs the user in through LoginService and makes it the current user. */
    protected LoginUserPermission login(User user) throws Exception {
        LoginUserPermission login = loginService.loginValidate(user.getMobile(), PASSWORD, null);
        LoginUtil.setCurrentUser(login);
        return login;
    }
}
