-- Example seed for the start command and the tests: one zone with a blind, a multi-channel blind,
-- a hub and a weather device.
INSERT INTO zones (zone_id, name, location, latitude, longitude) VALUES (1, 'Living Room', 'Home', 43.65, -79.38);
INSERT INTO devices (device_id, name, description, address, type, zone_id, cloud_connected, battery_level)
    VALUES (1, 'BLIND-01', 'Window Blind', 'AA:BB:CC:DD:EE:01', 'Blind', 1, 0, -1);
INSERT INTO devices (device_id, name, description, address, type, zone_id, cloud_connected, battery_level,
    channel1_name, channel1_on, channel2_name, channel2_on)
    VALUES (2, 'BLIND-02', 'Patio Blinds', 'AA:BB:CC:DD:EE:02', 'BlindMultiChannel', 1, 0, -1, 'Left', 1, 'Right', 0);
INSERT INTO devices (device_id, name, description, address, type, zone_id, cloud_connected, battery_level)
    VALUES (3, 'HUB-G90153C', 'WiFi Hub', 'AA:BB:CC:DD:EE:03', 'Hub', 1, 1, -1);
INSERT INTO devices (device_id, name, description, address, type, zone_id, cloud_connected, battery_level)
    VALUES (4, 'WEATHER-01', 'Outside', 'AA:BB:CC:DD:EE:04', 'Weather', 1, 0, -1);
