-- Schema of the stand-in for the app's PHP web service (stubs/servidor). Money in whole pesos.
CREATE TABLE usuarios (
    id_usuario VARCHAR(64) PRIMARY KEY,
    nombre_usuario VARCHAR(200) DEFAULT '' NOT NULL,
    nombre_pila VARCHAR(200) DEFAULT '' NOT NULL,
    rol VARCHAR(8) DEFAULT '1' NOT NULL,
    email VARCHAR(200) DEFAULT '' NOT NULL,
    clave VARCHAR(200) DEFAULT '' NOT NULL,
    pregunta VARCHAR(200) DEFAULT '' NOT NULL,
    respuesta VARCHAR(200) DEFAULT '' NOT NULL,
    bloqueado INT DEFAULT 0 NOT NULL
);
CREATE TABLE dispositivos (
    imei VARCHAR(200) PRIMARY KEY,
    bloqueado INT DEFAULT 1 NOT NULL,
    solicitado_en TIMESTAMP
);
CREATE TABLE clientes (
    id_cliente VARCHAR(64) PRIMARY KEY,
    nombre VARCHAR(200) DEFAULT '' NOT NULL,
    telefono VARCHAR(64) DEFAULT '' NOT NULL,
    direccion VARCHAR(300) DEFAULT '' NOT NULL,
    nota VARCHAR(1000) DEFAULT '' NOT NULL
);
CREATE TABLE prestamos (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id_usuario VARCHAR(64) NOT NULL,
    id_cliente VARCHAR(64) NOT NULL,
    cuenta INT NOT NULL,
    fechainicial DATE NOT NULL,
    fechafinal DATE NOT NULL,
    diasplazo INT NOT NULL,
    diasexcedente INT DEFAULT 0 NOT NULL,
    montoinicial BIGINT NOT NULL,
    montofinal BIGINT NOT NULL,
    cuotadiaria BIGINT NOT NULL,
    interes INT NOT NULL,
    tipocuotas INT NOT NULL,
    cuotastotales INT NOT NULL,
    referencia VARCHAR(300) DEFAULT '' NOT NULL,
    activo INT DEFAULT 1 NOT NULL,
    origen VARCHAR(32) DEFAULT 'normal' NOT NULL,
    id_prestamo_anterior INT,
    cierre VARCHAR(32),
    descuento BIGINT DEFAULT 0 NOT NULL,
    fecha_cierre DATE
);
CREATE TABLE pagos (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id_prestamo INT NOT NULL,
    id_usuario VARCHAR(64) NOT NULL,
    id_cliente VARCHAR(64) NOT NULL,
    cuenta INT NOT NULL,
    fecha DATE NOT NULL,
    monto BIGINT NOT NULL,
    log_fecha TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL
);
CREATE TABLE ruta (
    id_usuario VARCHAR(64) NOT NULL,
    id_prestamo INT NOT NULL UNIQUE,
    id_cliente VARCHAR(64) NOT NULL,
    cuenta INT NOT NULL,
    posicion INT NOT NULL,
    estado VARCHAR(2) DEFAULT '1' NOT NULL,
    fecha_enrutado DATE
);
CREATE TABLE gastos (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id_usuario VARCHAR(64) NOT NULL,
    fecha DATE NOT NULL,
    monto BIGINT NOT NULL,
    concepto VARCHAR(500) DEFAULT '' NOT NULL
);
CREATE TABLE movimientos (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id_usuario VARCHAR(64) NOT NULL,
    fecha DATE NOT NULL,
    concepto VARCHAR(500) DEFAULT '' NOT NULL,
    entra BIGINT DEFAULT 0 NOT NULL,
    sale BIGINT DEFAULT 0 NOT NULL,
    extra VARCHAR(32) NOT NULL,
    id_prestamo INT,
    id_pago INT,
    id_gasto INT
);
CREATE TABLE cierres_caja (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id_usuario VARCHAR(64) NOT NULL,
    fecha_cierre DATE NOT NULL,
    nombre_usuario VARCHAR(200) DEFAULT '' NOT NULL,
    app_version VARCHAR(64) DEFAULT '' NOT NULL,
    id_imei VARCHAR(200) DEFAULT '' NOT NULL,
    activo INT DEFAULT 1 NOT NULL,
    creado TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    UNIQUE (id_usuario, fecha_cierre)
);
CREATE TABLE pagos_interes (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id_prestamo INT NOT NULL,
    id_usuario VARCHAR(64) NOT NULL,
    fecha DATE NOT NULL,
    monto BIGINT NOT NULL
);
